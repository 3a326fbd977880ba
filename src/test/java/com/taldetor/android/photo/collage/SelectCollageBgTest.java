/*
 * Opens the collage background picker the way the start screen does, waits for its grid to show a
 * downloaded icon, and taps the first entry. The picker finishes with the path of the background
 * it stored. That file is then decoded to check it holds the full picture and not the icon.
 */
package com.taldetor.android.photo.collage;

import static com.taldetor.android.photo.DownloadHostRule.tap;
import static com.taldetor.android.photo.DownloadHostRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.GridView;
import android.widget.ImageView;

import com.taldetor.android.R;
import com.taldetor.android.photo.DownloadHostRule;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelectCollageBgTest {
	/**
	 * JUnit applies this rule around the test; the helpers used below come from the same class.
	 */
	@Rule
	public DownloadHostRule host = new DownloadHostRule();

	@Test
	public void gridShowsBackgroundsAndPickReturnsItsPath() throws Exception {
		// as the start screen's collage button opens it
		final Activity picker = Robolectric.buildActivity(SelectCollageBgActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SelectCollageBgActivity.class)).setup().get();
		final GridView grid = (GridView) picker.findViewById(R.id.collageBgGrid);
		// the downloaded 90 px icon, not the loading placeholder shown before it
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				Drawable icon = ((ImageView) grid.getChildAt(0).findViewById(R.id.photoid_adapter_image_id)).getDrawable();
				return icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap().getWidth() == 90;
			}
		});

		tap(grid, 0);
		// The picker does not finish at the moment of the tap, so the test waits for it to finish
		// before reading the result.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return picker.isFinishing();
			}
		});

		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		String path = shadowOf(picker).getResultIntent().getStringExtra("path");
		// The chosen background is stored under a fixed path in external storage, named by its
		// position in the grid.
		assertEquals(new File(android.os.Environment.getExternalStorageDirectory(), "Photoid/download/photoid_collage_bg/collage_bg_1").getPath(), path);
		Bitmap bg = BitmapFactory.decodeFile(path);
		// At 300x215 the stored file is the background itself, not the 90 px icon shown in the
		// grid.
		assertEquals(300, bg.getWidth());
		assertEquals(215, bg.getHeight());
	}
}
