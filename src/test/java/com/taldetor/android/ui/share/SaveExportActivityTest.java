/*
 * Opens the save-and-export screen on an 8x8 blue PNG in the cache folder, with the extras a
 * caller supplies, then clicks rows in its export panel. The panel is read as categories of rows.
 * Category 0, row 0 saves a named copy to storage and passes it to the media scanner; category 1,
 * row 0 sends the file by e-mail through a chooser. Each test checks the result on disk or in the
 * outgoing intent.
 */
package com.taldetor.android.ui.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class SaveExportActivityTest {
	/**
	 * The source PNG; the tests compare against its bytes or its Uri.
	 */
	private File image;
	private SaveExportActivity activity;

	/** The screen as MainActivity.openSaveExportDialog starts it, on a cached PNG. */
	@Before
	public void startOnCachedImage() throws Exception {
		// Marks external storage as mounted before any file is written under it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		image = new File(Environment.getExternalStorageDirectory(), "Photoid/cache/Photoid_1.png");
		image.getParentFile().mkdirs();
		Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.BLUE);
		FileOutputStream os = new FileOutputStream(image);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		Intent intent = new Intent();
		intent.setClassName(RuntimeEnvironment.getApplication().getPackageName(), SaveExportActivity.class.getName());
		intent.setData(Uri.parse("file://" + image.getPath()));
		intent.setFlags(69206016);
		intent.putExtra("subject", "Photo Editor");
		intent.putExtra("body", "Made with my photo editor");
		// The folder under external storage that receives the saved copy, as the first test's
		// Photoid/holiday.png shows.
		intent.putExtra("subFolderName", "Photoid");
		intent.putExtra("orientation", 1);
		activity = Robolectric.buildActivity(SaveExportActivity.class, intent).setup().get();
	}

	/**
	 * Takes the category-th child of the panel body, then its export_category group, and clicks
	 * that group's row-th child; the indexes follow the layout's order.
	 */
	private void clickRow(int category, int row) {
		ViewGroup body = (ViewGroup) activity.findViewById(R.id.bodyExportPanelId);
		ViewGroup rows = (ViewGroup) body.getChildAt(category).findViewById(R.id.export_category);
		rows.getChildAt(row).performClick();
	}

	@Test
	public void saveToSdCardWritesTheImageUnderTheNameGivenAndScansIt() throws Exception {
		clickRow(0, 0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.save_export_filename)).setText("holiday");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The looper is idled so work posted by the save has run before the file is read.
		shadowOf(Looper.getMainLooper()).idle();

		File saved = new File(Environment.getExternalStorageDirectory(), "Photoid/holiday.png");
		// The saved file must match the source byte for byte.
		assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(saved.toPath()));
		// Only the first scanned path is checked.
		assertEquals(saved.getPath(), ShadowMediaScannerConnection.getSavedPaths().iterator().next());
	}

	@Test
	public void emailSendsTheStreamWithSubjectAndBody() {
		clickRow(1, 0);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The chooser carries the actual send intent in EXTRA_INTENT.
		Intent send = (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("message/rfc822", send.getType());
		assertEquals(Uri.fromFile(image), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("Photo Editor", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Made with my photo editor", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
