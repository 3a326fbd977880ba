/*
 * Drives the frame pickers under Robolectric: the category list returns an index, the frame grid
 * is opened with that index, and a tapped frame is either downloaded or, past the free ones,
 * answered with the buy prompt. pickFrame builds the grid from the same "selectedCategory" extra
 * the category screen returns, then taps one cell. Downloads run off the test thread, so each test
 * polls with waitUntil before it checks anything. The state the tests check afterwards is the
 * static Frame.downloadedFramePath, the grid's result, and the host's request log.
 */
package com.taldetor.android.photo.frame;

import static com.taldetor.android.photo.DownloadHostRule.tap;
import static com.taldetor.android.photo.DownloadHostRule.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.taldetor.android.R;
import com.taldetor.android.photo.DownloadHostRule;
import com.taldetor.android.photo.HeldConnect;
import com.taldetor.android.photo.TaldetorInstallAlertActivity;
import com.taldetor.android.stub.DownloadHost;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FramePickerTest {
	/**
	 * Supplies the static tap and waitUntil helpers; with it in place the frame URLs are answered
	 * from files under stubs/hosts, as the byte comparison in the first test relies on.
	 */
	@Rule
	public DownloadHostRule host = new DownloadHostRule();

	/** The frame grid as the editor opens it for the category, with the frame tapped. */
	private Activity pickFrame(int category, int position) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectFrameActivity.class);
		intent.putExtra("selectedCategory", category);
		// setup() runs the whole create/start/resume sequence, so the grid's views exist before
		// the tap.
		Activity grid = Robolectric.buildActivity(SelectFrameActivity.class, intent).setup().get();
		// The position is a zero-based grid cell; this tap alone decides between a download and
		// the buy prompt.
		tap((GridView) grid.findViewById(R.id.frameGrid), position);
		return grid;
	}

	@Test
	public void categoryThenFrameDownloadsToFramePath() throws Exception {
		Activity categories = Robolectric.buildActivity(SelectFrameCategoryActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SelectFrameCategoryActivity.class)).setup().get();
		// The category screen is built on its own, and only its result intent links it to the
		// grid.
		tap((ListView) categories.findViewById(R.id.frame_category_list), 0);
		assertEquals(Activity.RESULT_OK, shadowOf(categories).getResultCode());

		// The index is taken from the category screen's result rather than hard-coded, so whatever
		// row 0 returns is what the grid receives.
		final Activity grid = pickFrame(shadowOf(categories).getResultIntent().getIntExtra("selectedCategory", -1), 0);
		// The grid finishes from the download's completion, and the checks below need the file to
		// be already written.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return grid.isFinishing();
			}
		});

		assertEquals(Activity.RESULT_OK, shadowOf(grid).getResultCode());
		// A value of -1, not the default 0, shows the grid set frameResId explicitly for a
		// downloaded frame.
		assertEquals(-1, shadowOf(grid).getResultIntent().getIntExtra("frameResId", 0));
		// The local name joins category and file: .../simple/frame_1.png on the host becomes
		// Photoid/download/simple_frame_1 on external storage.
		assertEquals(new File(android.os.Environment.getExternalStorageDirectory(), "Photoid/download/simple_frame_1").getPath(), Frame.downloadedFramePath);
		// A byte-for-byte match with the host's file shows that the stored frame is exactly what
		// was served.
		assertArrayEquals(Files.readAllBytes(new File("stubs/hosts/images.example/android/photo/photoid_frames/simple/frame_1.png").toPath()),
				Files.readAllBytes(new File(Frame.downloadedFramePath).toPath()));
	}

	@Test
	public void freeCountBoundaryOpensBuyPromptPastTheLastFreeFrame() throws Exception {
		// love: 9 free, so position 8 is the last free one and downloads (a frame the host lacks)
		Activity grid = pickFrame(1, 8);
		// A free frame starts no activity; the request in the host log below is the only sign that
		// the tap was taken.
		assertNull(shadowOf(grid).getNextStartedActivity());
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Position 8 asks for frame_9.png, so file names are one-based while grid
				// positions are zero-based.
				return DownloadHost.requests().contains("http://images.example/android/photo/photoid_frames/love/frame_9.png");
			}
		});

		// Position 9 is the first paid frame in this category.
		grid = pickFrame(1, 9);
		assertEquals(TaldetorInstallAlertActivity.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
		// The grid stays open behind the install prompt instead of finishing.
		assertTrue(!grid.isFinishing());
	}

	@Test
	public void frameTappedWhileAnotherStillConnectsTakesItsPlace() throws Exception {
		// Blocks the connection for the path ending /simple/frame_1.png; awaitHeld returns once
		// the first tap's download is caught there, and release lets it go on.
		HeldConnect connect = new HeldConnect("/simple/frame_1.png");
		Activity grid = pickFrame(0, 0);
		connect.awaitHeld();
		// the second frame, which the host lacks
		tap((GridView) grid.findViewById(R.id.frameGrid), 1);
		// ProgressDialog extends AlertDialog, so it is excluded; only the error dialog for the
		// missing frame ends the wait.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
			}
		});
		// The first download is released only after the second tap has failed, so any late result
		// from it would show in the checks below.
		connect.release();

		// The held download neither finishes the grid nor sets the path, and it never reaches the
		// host, so the second tap replaced it rather than queueing behind it.
		assertFalse(grid.isFinishing());
		assertNull(Frame.downloadedFramePath);
		assertFalse(DownloadHost.requests().contains("http://images.example/android/photo/photoid_frames/simple/frame_1.png"));
	}
}
