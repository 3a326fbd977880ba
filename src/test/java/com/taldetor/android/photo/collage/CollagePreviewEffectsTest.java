/*
 * Checks how the collage screen chains effects and how it starts the pop-art crop. pickEffect
 * stands in for the effects picker by delivering an effect number straight to the collage screen.
 * The tests then watch the progress dialog that shows while an effect runs, and the pixels of the
 * view or of the saved collage. Every screen is opened on a one-colour picture, so single centre
 * pixels show the whole result.
 */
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
import android.view.ViewGroup;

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
		// The click makes the collage screen start the picker; that started Intent is answered at
		// once without building the picker.
		collage.findViewById(R.id.collage_preview_effectId).performClick();
		shadowOf(collage).receiveResult(shadowOf(collage).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("type", 2).putExtra("selectedEffect", effect));
	}

	@Test
	public void aColourEffectAfterAPixelEffectAppliesAtOnce() throws Exception {
		// Marks external storage as mounted before the picture is written and the screen reads it.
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

		// The negative runs with the progress dialog showing, so the test waits for it to close.
		pickEffect(collage, Effects.NEGATIVE);
		DownloadHostRule.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !collage.progressDialog.isShowing();
			}
		});
		collage.findViewById(R.id.collage_preview_effectDoneId).performClick();
		pickEffect(collage, Effects.BLACK_AND_WHITE);
		// Right after the second pick the dialog is already closed, so black and white was applied
		// without the wait.
		assertFalse(collage.progressDialog.isShowing());
		collage.findViewById(R.id.collage_preview_effectDoneId).performClick();
		// Done writes the collage and puts its path in the result Intent, which is decoded below.
		collage.findViewById(R.id.collageDoneId).performClick();
		Bitmap out = BitmapFactory.decodeFile(shadowOf(collage).getResultIntent().getStringExtra("path"));
		// the negative (235, 235, 195) is light: white in black and white
		assertEquals(Color.WHITE, out.getPixel(out.getWidth() / 2, out.getHeight() / 2));
	}

	/** The collage screen on a 120x80 picture of one colour. */
	private static CollagePreviewActivity collageOf(String name, int color) throws Exception {
		// The same setup as above, reused by the tests that follow: storage mounted, picture
		// written, screen built and resumed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Bitmap b = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		File f = new File(Environment.getExternalStorageDirectory(), name);
		FileOutputStream os = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		Intent start = new Intent(RuntimeEnvironment.getApplication(), CollagePreviewActivity.class);
		return Robolectric.buildActivity(CollagePreviewActivity.class, start.putExtra("path", f.getPath()).putExtra("degree", 0)).setup().get();
	}

	@Test
	public void aSecondPixelEffectTakesUpTheFirstOnesResult() throws Exception {
		final CollagePreviewActivity collage = collageOf("second.png", Color.rgb(20, 20, 60));
		pickEffect(collage, Effects.NEGATIVE);
		DownloadHostRule.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !collage.progressDialog.isShowing();
			}
		});
		// the negative once more, on the view before done or close: back to the picture's colour
		final CollageView view = (CollageView) ((ViewGroup) collage.findViewById(R.id.collage_preview_panel)).getChildAt(0);
		// Calls setEffects on the view directly, with no picker, to apply the negative a second
		// time to the first one's result.
		view.setEffects(Effects.NEGATIVE);
		DownloadHostRule.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Polls until the view's picture is back to (20, 20, 60); two negatives give
				// 255-(255-c) = c for each channel.
				return view.origBitmap.getPixel(60, 40) == Color.rgb(20, 20, 60);
			}
		});
	}

	@Test
	public void popArt2CropsAStripAQuarterOfThePictureWide() throws Exception {
		CollagePreviewActivity collage = collageOf("strip.png", Color.rgb(20, 20, 60));
		// For this effect the collage screen starts a crop instead of applying a result, and the
		// Intent is read from the next started screen.
		pickEffect(collage, Effects.POP_ART_2);
		Intent crop = shadowOf(collage).getNextStartedActivity();
		// 120x80: a 30x80 strip, held to 30:80
		assertEquals(30, crop.getIntExtra("outputX", 0));
		assertEquals(80, crop.getIntExtra("outputY", 0));
		// The aspect is checked as a ratio within 0.001, so any pair in the ratio 30:80 passes.
		assertEquals(30f / 80, (float) crop.getIntExtra("aspectX", 0) / crop.getIntExtra("aspectY", 0), 0.001f);
	}
}
