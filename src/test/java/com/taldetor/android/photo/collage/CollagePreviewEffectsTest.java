package com.taldetor.android.photo.collage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;

import com.taldetor.android.R;
import com.taldetor.android.photo.DownloadHostRule;
import com.taldetor.android.photo.effects.Effects;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CollagePreviewEffectsTest {

	/** The effects list answers with the effect, as the collage screen opened it. */
	private static void pickEffect(CollagePreviewActivity collage, int effect) {
		collage.findViewById(R.id.collage_preview_effectId).performClick();
		shadowOf(collage).receiveResult(shadowOf(collage).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("type", 2).putExtra("selectedEffect", effect));
	}

	@Test
	public void aColourEffectAfterAPixelEffectAppliesAtOnce() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Bitmap dark = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
		dark.eraseColor(Color.rgb(20, 20, 60));
		File f = new File(Environment.getExternalStorageDirectory(), "dark.png");
		FileOutputStream os = new FileOutputStream(f);
		dark.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		Intent start = new Intent(RuntimeEnvironment.getApplication(), CollagePreviewActivity.class);
		final CollagePreviewActivity collage = Robolectric.buildActivity(CollagePreviewActivity.class,
				start.putExtra("path", f.getPath()).putExtra("degree", 0)).setup().get();

		pickEffect(collage, Effects.NEGATIVE);
		DownloadHostRule.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !collage.progressDialog.isShowing();
			}
		});
		collage.findViewById(R.id.collage_preview_effectDoneId).performClick();
		pickEffect(collage, Effects.BLACK_AND_WHITE);
		assertFalse(collage.progressDialog.isShowing());
		collage.findViewById(R.id.collage_preview_effectDoneId).performClick();
		collage.findViewById(R.id.collageDoneId).performClick();
		Bitmap out = BitmapFactory.decodeFile(shadowOf(collage).getResultIntent().getStringExtra("path"));
		// the negative (235, 235, 195) is light: white in black and white
		assertEquals(Color.WHITE, out.getPixel(out.getWidth() / 2, out.getHeight() / 2));
	}
}
