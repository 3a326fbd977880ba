/*
 * Drives the collage preview screen as a user would, under Robolectric. Each child screen it
 * starts (crop, shape picker, shape cropper, effects picker) is built from the Intent the collage
 * screen started, and its result is handed back to the collage screen. The collage screen then
 * reacts to that result, and the pixels of its view or of the saved collage are checked. The order
 * of steps matters: each child screen must answer before the next button is pressed, because every
 * answer changes the picture the next step works on.
 */
package com.taldetor.android.photo.collage;

import static com.taldetor.android.photo.DownloadHostRule.tap;
import static com.taldetor.android.photo.DownloadHostRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.taldetor.android.R;
import com.taldetor.android.photo.DownloadHostRule;
import com.taldetor.android.photo.crop.CropImage;
import com.taldetor.android.photo.effects.Effects;
import com.taldetor.android.photo.effects.SelectEffectActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CollagePreviewActivityTest {
	/**
	 * JUnit applies this rule around each test method; the tap and waitUntil helpers come from the
	 * same class.
	 */
	@Rule
	public DownloadHostRule host = new DownloadHostRule();

	/**
	 * Writes a one-colour PNG of w by h pixels to external storage and returns its path. Quality
	 * 100 and PNG keep the colour exact, so pixel checks can compare it with ==.
	 */
	private static String photo(String name, int w, int h, int color) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		File f = new File(Environment.getExternalStorageDirectory(), name);
		FileOutputStream os = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		return f.getPath();
	}

	private static void touch(View v, int action, float x, float y) {
		// Down time and event time are both "now" and metaState is 0, so each call is a separate
		// gesture that only the action and the coordinates tell apart.
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
	}

	/** Runs the child screen the collage screen started and hands its result back, as Android does. */
	private static Intent answer(Activity caller, Intent started, int resultCode, Intent data) {
		// Delivers the result to the caller's onActivityResult, as if the started screen had
		// finished with it.
		shadowOf(caller).receiveResult(started, resultCode, data);
		// Returns the screen the caller started while handling that result, or null if it started
		// none; callers chain the next step on it.
		return shadowOf(caller).getNextStartedActivity();
	}

	@Test
	public void borderColourCropShapeCropEffectThenDoneWritesTheCollage() throws Exception {
		// A 600x430 blue original; its size and colour are what the shape-crop and final-pixel
		// checks below are worked out from.
		String path = photo("photo.png", 600, 430, 0xFF2040C0);
		// as the editor's startCollageActivityFor starts it
		Intent start = new Intent(RuntimeEnvironment.getApplication(), CollagePreviewActivity.class);
		start.putExtra("path", path);
		start.putExtra("degree", 0);
		// setup() takes the screen through create, start and resume, so its views exist and can be
		// clicked.
		final CollagePreviewActivity collage = Robolectric.buildActivity(CollagePreviewActivity.class, start).setup().get();

		((SeekBar) collage.findViewById(R.id.collage_preview_borderSeekId)).setProgress(4);

		// border colour: the hue bar's red end, then the centre to accept it
		LinearLayout swatch = (LinearLayout) collage.findViewById(R.id.collage_preview_borderColorId);
		// The click opens the colour picker as a dialog, and getLatestDialog returns it.
		swatch.performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		View wheel = ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		touch(wheel, MotionEvent.ACTION_DOWN, 30, 30);
		// A second DOWN with no UP in between, followed by the UP at the same point, is what
		// closes the dialog.
		touch(wheel, MotionEvent.ACTION_DOWN, 150, 230);
		touch(wheel, MotionEvent.ACTION_UP, 150, 230);
		assertFalse(picker.isShowing());
		// Runs the queued main-looper work so that the swatch is laid out with its new colour
		// before it is measured and drawn.
		shadowOf(Looper.getMainLooper()).idle();
		View colorView = swatch.getChildAt(0);
		assertTrue(colorView.getWidth() > 0 && colorView.getHeight() > 0);
		// The swatch is drawn into a bitmap to check the colour that actually shows on screen, not
		// a stored field.
		Bitmap shown = Bitmap.createBitmap(colorView.getWidth(), colorView.getHeight(), Bitmap.Config.ARGB_8888);
		colorView.draw(new Canvas(shown));
		assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));

		// crop: the crop screen opens on the original and its file replaces the picture
		collage.findViewById(R.id.collage_preview_cropId).performClick();
		// The crop button starts the crop screen directly, so the next started Intent is the one
		// for CropImage.
		Intent crop = shadowOf(collage).getNextStartedActivity();
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		assertEquals(path, crop.getStringExtra("imagePath"));
		answer(collage, crop, Activity.RESULT_OK, new Intent().putExtra("path", photo("cropped.png", 200, 150, 0xFF20C040)));
		CollageView view = (CollageView) ((ViewGroup) collage.findViewById(R.id.collage_preview_panel)).getChildAt(0);
		// (100, 75) is the centre of the 200x150 green file, which proves the returned file
		// replaced the picture in the view.
		assertEquals(0xFF20C040, view.origBitmap.getPixel(100, 75));

		// shape crop: pick the first shape (a circle), crop it out of the original
		collage.findViewById(R.id.collage_preview_shapeCropId).performClick();
		Intent shapes = shadowOf(collage).getNextStartedActivity();
		// The shape picker is built from the collage screen's own Intent, so it gets the extras
		// the collage screen sends.
		Activity shapePicker = Robolectric.buildActivity(SelectCollageCropShape.class, shapes).setup().get();
		tap((GridView) shapePicker.findViewById(R.id.collageCropShapeGrid), 0);
		// The picker's result is handed back, and the collage screen answers it by starting the
		// shape cropper, whose Intent is returned here.
		Intent cropShape = answer(collage, shapes, shadowOf(shapePicker).getResultCode(), shadowOf(shapePicker).getResultIntent());
		assertEquals(R.raw.crop_shape_1, cropShape.getIntExtra("shape", 0));
		// 450x322 is three quarters of the 600x430 original (430 × 0.75 = 322.5, kept as 322), not
		// of the 200x150 crop, so the shape crop is sized from the original.
		assertEquals(450, cropShape.getIntExtra("width", 0));
		assertEquals(322, cropShape.getIntExtra("height", 0));
		Activity cropper = Robolectric.buildActivity(CollageCropActivity.class, cropShape).setup().get();
		// Saving sets the cropper's result, which the next line forwards to the collage screen.
		cropper.findViewById(R.id.photo_crop_image_save).performClick();
		answer(collage, cropShape, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		// The view is read from the panel again, so the check applies to whatever the panel holds
		// after the shape crop.
		view = (CollageView) ((ViewGroup) collage.findViewById(R.id.collage_preview_panel)).getChildAt(0);
		assertTrue(view.isShapeCrop);

		// an effect: negative, from the effects picker as the collage screen opens it
		collage.findViewById(R.id.collage_preview_effectId).performClick();
		Intent effects = shadowOf(collage).getNextStartedActivity();
		Activity effectPicker = Robolectric.buildActivity(SelectEffectActivity.class, effects).setup().get();
		// Scans collage_items for the entry 31 so that the tap lands on that position in the grid.
		// The loop runs off the end of the array if the entry is missing.
		int negative = 0;
		while (Effects.collage_items[negative] != 31) {
			negative++;
		}
		tap((GridView) effectPicker.findViewById(R.id.effectsList), negative);
		answer(collage, effects, shadowOf(effectPicker).getResultCode(), shadowOf(effectPicker).getResultIntent());
		// The effect is applied while the progress dialog shows; the test must wait for it to
		// close before confirming.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !collage.progressDialog.isShowing();
			}
		});
		// Confirms the effect before Done; the final collage is checked as the negative.
		collage.findViewById(R.id.collage_preview_effectDoneId).performClick();

		collage.findViewById(R.id.collageDoneId).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(collage).getResultCode());
		Bitmap out = BitmapFactory.decodeFile(shadowOf(collage).getResultIntent().getStringExtra("path"));
		int w = out.getWidth(), h = out.getHeight();
		// The shape crop is cut from the blue original 0x2040C0, so its negative is 255-0x20,
		// 255-0x40, 255-0xC0 = 0xDF, 0xBF, 0x3F.
		assertEquals(0xFFDFBF3F, out.getPixel(w / 2, h / 2));
		// (2, 2) lies outside the circle, so it stays transparent in the saved PNG.
		assertEquals(0, Color.alpha(out.getPixel(2, 2)));
		// the thin border (1 after a shape crop) in the chosen colour around the shape
		assertEquals(0xFF0000, out.getPixel(w / 2, 0) & 0xFFFFFF);
		// Only the RGB part is matched above because the edge pixel may be partly transparent;
		// here it only has to be visible at all.
		assertTrue(Color.alpha(out.getPixel(w / 2, 0)) > 0);
	}

	@Test
	public void cropsAfterACropStartFromTheOriginalTurnedAsItCame() throws Exception {
		// The original is marked as turned 90 degrees; every later crop must pass that degree on.
		String path = photo("turned.png", 600, 430, 0xFF2040C0);
		Intent start = new Intent(RuntimeEnvironment.getApplication(), CollagePreviewActivity.class);
		CollagePreviewActivity collage = Robolectric.buildActivity(CollagePreviewActivity.class,
				start.putExtra("path", path).putExtra("degree", 90)).setup().get();

		collage.findViewById(R.id.collage_preview_cropId).performClick();
		Intent crop = shadowOf(collage).getNextStartedActivity();
		// The first crop starts from the original with its degree.
		assertEquals(90, crop.getIntExtra("degree", -1));
		// A 150x200 result replaces the picture, so any later crop that read the current picture
		// would show up in the next checks.
		answer(collage, crop, Activity.RESULT_OK, new Intent().putExtra("path", photo("cropped.png", 150, 200, 0xFF20C040)));

		collage.findViewById(R.id.collage_preview_cropId).performClick();
		crop = shadowOf(collage).getNextStartedActivity();
		// A second crop still opens the original path with 90 degrees, not the cropped file.
		assertEquals(path, crop.getStringExtra("imagePath"));
		assertEquals(90, crop.getIntExtra("degree", -1));
		collage.findViewById(R.id.collage_preview_shapeCropId).performClick();
		// The shape picker is answered with only a shape; the shape cropper's Intent must still
		// carry the original's path and degree.
		Intent cropShape = answer(collage, shadowOf(collage).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("shape", R.raw.crop_shape_1));
		assertEquals(path, cropShape.getStringExtra("imagePath"));
		assertEquals(90, cropShape.getIntExtra("degree", -1));
	}

	@Test
	public void shapeCropOfAPictureGoneMeanwhileClosesTheCropper() throws Exception {
		String path = photo("gone.png", 600, 430, 0xFF2040C0);
		Intent start = new Intent(RuntimeEnvironment.getApplication(), CollagePreviewActivity.class);
		CollagePreviewActivity collage = Robolectric.buildActivity(CollagePreviewActivity.class,
				start.putExtra("path", path).putExtra("degree", 0)).setup().get();
		// The original is deleted after the screen has opened, so the shape cropper is started for
		// a file that no longer exists.
		assertTrue(new File(path).delete());

		collage.findViewById(R.id.collage_preview_shapeCropId).performClick();
		Intent cropShape = answer(collage, shadowOf(collage).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("shape", R.raw.crop_shape_1));
		Activity cropper = Robolectric.buildActivity(CollageCropActivity.class, cropShape).setup().get();
		// The cropper finishes during setup and reports RESULT_CANCELED instead of failing.
		assertTrue(cropper.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cropper).getResultCode());
	}
}
