/*
 * Drives the clipart category list and item grid against the stub download host. A picked item is
 * fetched in the background, cached in the download folder and handed back through ClipArt's
 * static fields rather than the intent, so tests read those fields once the grid activity is
 * finishing. Free positions download, the first paid one opens the buy prompt, a failed download
 * falls back to the bundled drawable or shows an error toast, and a second tap made while a
 * connection is held replaces the first.
 */
package com.taldetor.android.photo.clipart;

import static com.taldetor.android.photo.DownloadHostRule.tap;
import static com.taldetor.android.photo.DownloadHostRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClipartPickerTest {
	@Rule
	public DownloadHostRule host = new DownloadHostRule();

	/**
	 * Folder of the stub host's files, relative to the working directory, used to compare a
	 * downloaded SVG with its source text.
	 */
	private static final String CLIPARTS = "stubs/hosts/files.example/android/photo/photoid_cliparts/";

	/** The category list as the editor opens it; returns the category it hands back. */
	private int pickCategory(int position) {
		Activity categories = Robolectric.buildActivity(SelectClipartCategoryActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SelectClipartCategoryActivity.class)).setup().get();
		// The category list answers on the tap itself, so no wait is needed before reading its
		// result.
		tap((ListView) categories.findViewById(R.id.sin_photo_clipart_category_list), position);
		assertEquals(Activity.RESULT_OK, shadowOf(categories).getResultCode());
		return shadowOf(categories).getResultIntent().getIntExtra("selectedCategory", -1);
	}

	/** The item grid as the editor opens it for the category, with the item tapped. */
	private Activity pickItem(int category, int position) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectClipartActivity.class);
		intent.putExtra("selectedCategory", category);
		final Activity grid = Robolectric.buildActivity(SelectClipartActivity.class, intent).setup().get();
		// Returns right after the tap, before any download ends; callers wrap it in finished when
		// they need the result.
		tap((GridView) grid.findViewById(R.id.clipartGrid), position);
		return grid;
	}

	private static Activity finished(final Activity a) throws Exception {
		// Polls until the activity has called finish, which happens only after the background
		// fetch has set its result.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		});
		return a;
	}

	@Test
	public void pngItemDownloadsIsCachedAndReturnedAsBitmap() throws Exception {
		// Category position 3 is the eyes folder, and item position 9 asks for clipart_10.png, the
		// zero-based position plus one.
		Activity grid = finished(pickItem(pickCategory(3), 9));

		assertEquals(Activity.RESULT_OK, shadowOf(grid).getResultCode());
		// A clipartResId of -1 means no bundled drawable, so the picture sits in
		// ClipArt.downloadedBitmap.
		assertEquals(-1, shadowOf(grid).getResultIntent().getIntExtra("clipartResId", 0));
		assertEquals(ClipArt.CLIPART_BITMAP, shadowOf(grid).getResultIntent().getIntExtra("clipartType", -1));
		assertEquals(300, ClipArt.downloadedBitmap.getWidth());
		assertEquals(300, ClipArt.downloadedBitmap.getHeight());
		assertEquals(0xFFFF9800, ClipArt.downloadedBitmap.getPixel(150, 150));
		assertTrue(DownloadHost.requests().contains("http://files.example/android/photo/photoid_cliparts/eyes/clipart_10.png"));
		// The cache file is named from the folder and item, eyes_clipart_10, with no extension.
		assertTrue(new File(android.os.Environment.getExternalStorageDirectory(), "Photoid/download/eyes_clipart_10").isFile());
	}

	@Test
	public void svgItemReturnsItsDownloadedFile() throws Exception {
		Activity grid = finished(pickItem(pickCategory(0), 0));

		assertEquals(Activity.RESULT_OK, shadowOf(grid).getResultCode());
		assertEquals(-1, shadowOf(grid).getResultIntent().getIntExtra("clipartResId", 0));
		assertEquals(ClipArt.CLIPART_SVG, shadowOf(grid).getResultIntent().getIntExtra("clipartType", -1));
		// Category 0, item 0 is fetched from the love_2 folder on the host and cached as
		// love_clipart_1_2.
		assertEquals(new File(android.os.Environment.getExternalStorageDirectory(), "Photoid/download/love_clipart_1_2").getPath(), ClipArt.downloadedSvgPath);
		assertEquals(new String(Files.readAllBytes(new File(CLIPARTS + "love_2/clipart_1.svg").toPath())),
				new String(Files.readAllBytes(new File(ClipArt.downloadedSvgPath).toPath())));
		// as the editor places it
		ClipArt art = new ClipArt(grid, -1, null, ClipArt.CLIPART_SVG);
		// resId -1 with the SVG type makes ClipArt load downloadedSvgPath, and the stub SVG gives
		// a 100x80 original size.
		assertEquals(100, art.origWidth);
		assertEquals(80, art.origHeight);
	}

	@Test
	public void bundledItemIsReturnedWhenItsDownloadFails() throws Exception {
		// Eyes item 0 has no file on the stub host, so the download fails and the bundled
		// i_clipart_eyes_1 drawable is returned instead.
		Activity grid = finished(pickItem(pickCategory(3), 0));

		assertEquals(Activity.RESULT_OK, shadowOf(grid).getResultCode());
		assertEquals(R.drawable.i_clipart_eyes_1, shadowOf(grid).getResultIntent().getIntExtra("clipartResId", 0));
		assertEquals(ClipArt.CLIPART_BITMAP, shadowOf(grid).getResultIntent().getIntExtra("clipartType", -1));
	}

	@Test
	public void freeCountBoundaryOpensBuyPromptPastTheLastFreeItem() throws Exception {
		// eyes: 12 free, so position 11 is the last free one and downloads (a slot the host lacks)
		Activity grid = pickItem(3, 11);
		// The last free position opens no buy prompt. It requests clipart_12.png, which is
		// missing, and ends in the error toast.
		assertNull(shadowOf(grid).getNextStartedActivity());
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals(grid.getString(R.string.msg_error_downloading), ShadowToast.getTextOfLatestToast());
		assertTrue(DownloadHost.requests().contains("http://files.example/android/photo/photoid_cliparts/eyes/clipart_12.png"));

		// Position 12, the first paid one, opens the install prompt and leaves the grid open.
		grid = pickItem(3, 12);
		assertEquals(TaldetorInstallAlertActivity.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
		assertTrue(!grid.isFinishing());
	}

	@Test
	public void secondPickComesFromTheCache() throws Exception {
		finished(pickItem(3, 9));
		finished(pickItem(0, 0));
		// With the host stopped and the static results cleared, the repeat picks can only succeed
		// from the cached files.
		DownloadHost.stop();
		ClipArt.downloadedBitmap = null;
		ClipArt.downloadedSvgPath = null;

		Activity png = finished(pickItem(3, 9));
		assertEquals(Activity.RESULT_OK, shadowOf(png).getResultCode());
		assertEquals(0xFFFF9800, ClipArt.downloadedBitmap.getPixel(150, 150));
		Activity svg = finished(pickItem(0, 0));
		assertEquals(ClipArt.CLIPART_SVG, shadowOf(svg).getResultIntent().getIntExtra("clipartType", -1));
		assertTrue(new File(ClipArt.downloadedSvgPath).isFile());
	}

	@Test
	public void itemTappedWhileAnotherStillConnectsTakesItsPlace() throws Exception {
		// HeldConnect stalls the connection for clipart_10.png until it is released, so the second
		// tap lands while the first fetch is still connecting.
		HeldConnect connect = new HeldConnect("/eyes/clipart_10.png");
		Activity grid = pickItem(3, 9);
		connect.awaitHeld();
		// a slot the host lacks
		tap((GridView) grid.findViewById(R.id.clipartGrid), 11);
		// The toast shows that the second tap's own fetch has already failed before the first
		// connection is let go.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		// The released first fetch must not go on: the grid stays open and the host never logs a
		// request for clipart_10.png.
		connect.release();

		assertFalse(grid.isFinishing());
		assertFalse(DownloadHost.requests().contains("http://files.example/android/photo/photoid_cliparts/eyes/clipart_10.png"));
	}
}
