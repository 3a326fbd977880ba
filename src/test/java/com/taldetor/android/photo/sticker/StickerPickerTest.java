/*
 * Drives the sticker picker against the download host that DownloadHostRule manages. A tap on a
 * grid cell starts a download, and the tests poll through the rule's waitUntil until the activity
 * finishes or a dialog shows. Results arrive in two places: the activity's result intent, and the
 * static StickerRes.downloadedBitmap, which each test reads right after the activity finishes.
 * HeldConnect holds the request for one path until the test releases it.
 */
package com.taldetor.android.photo.sticker;

import static com.taldetor.android.photo.DownloadHostRule.tap;
import static com.taldetor.android.photo.DownloadHostRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.GridView;
import android.widget.RadioButton;

import com.taldetor.android.R;
import com.taldetor.android.photo.DownloadHostRule;
import com.taldetor.android.photo.HeldConnect;
import com.taldetor.android.stub.DownloadHost;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StickerPickerTest {
	@Rule
	public DownloadHostRule host = new DownloadHostRule();

	/**
	 * Builds a fresh picker from an explicit intent and runs it to resumed, so each call gives an
	 * independent activity.
	 */
	private static Activity open() {
		return Robolectric.buildActivity(SelectStickerActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SelectStickerActivity.class)).setup().get();
	}

	/**
	 * Polls until the activity has called finish(); isFinishing turns true as soon as finish is
	 * called, before any teardown.
	 */
	private static void waitFinished(final Activity a) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		});
	}

	@Test
	public void smallOrBigStickerDownloadsIntoStickerRes() throws Exception {
		Activity small = open();
		((RadioButton) small.findViewById(R.id.option1)).setChecked(true);
		// With option1 checked, cell 0 comes back as the small type; the second picker below
		// leaves the radio alone and gets the big type.
		tap((GridView) small.findViewById(R.id.symbolGrid), 0);
		waitFinished(small);

		assertEquals(Activity.RESULT_OK, shadowOf(small).getResultCode());
		// A downloaded sticker is reported with symbolId -1; the default of 0 makes a missing
		// extra fail as well.
		assertEquals(-1, shadowOf(small).getResultIntent().getIntExtra("symbolId", 0));
		assertEquals(SelectStickerActivity.STICKER_SMALL, shadowOf(small).getResultIntent().getIntExtra("symbolType", -1));
		// The image is read from the static field, not the intent; its width and centre pixel show
		// which file the host served.
		assertEquals(100, StickerRes.downloadedBitmap.getWidth());
		assertEquals(0xFFFDD835, StickerRes.downloadedBitmap.getPixel(50, 50));

		// Opened while StickerRes.downloadedBitmap still holds the first result, so only the
		// returned type is checked for this picker.
		Activity big = open();
		tap((GridView) big.findViewById(R.id.symbolGrid), 0);
		waitFinished(big);
		assertEquals(SelectStickerActivity.STICKER_BIG, shadowOf(big).getResultIntent().getIntExtra("symbolType", -1));
	}

	@Test
	public void hostThatDoesNotAnswerShowsNoConnectionDialog() throws Exception {
		// Stopping the host before opening means the request for cell 1 gets no answer.
		DownloadHost.stop();
		Activity picker = open();
		tap((GridView) picker.findViewById(R.id.symbolGrid), 1);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				// ProgressDialog extends AlertDialog, so it is excluded; otherwise the progress
				// dialog shown while connecting would end the wait before the error dialog
				// appears.
				return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
			}
		});

		assertEquals(picker.getString(R.string.msg_error_downloading), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		// The failure does not finish the picker.
		assertFalse(picker.isFinishing());
	}

	@Test
	public void stickerTappedAgainWhileConnectingIsReturnedWhole() throws Exception {
		HeldConnect connect = new HeldConnect("/sticker_1.png");
		Activity picker = open();
		tap((GridView) picker.findViewById(R.id.symbolGrid), 0);
		// The second tap lands while the first request for sticker_1.png is held, so it covers a
		// repeated tap during a connection in progress.
		connect.awaitHeld();
		tap((GridView) picker.findViewById(R.id.symbolGrid), 0);
		waitFinished(picker);
		// Captured before release, so the checks below show whether finishing the held request
		// replaces or recycles the bitmap already returned.
		Bitmap returned = StickerRes.downloadedBitmap;
		connect.release();

		assertSame(returned, StickerRes.downloadedBitmap);
		assertFalse(returned.isRecycled());
		// Exactly one request for that file is logged, so the second tap did not start a download
		// of its own.
		assertEquals(1, Collections.frequency(DownloadHost.requests(), "http://stickers.example/android/photo//photoid_stickers_2/sticker_1.png"));
	}
}
