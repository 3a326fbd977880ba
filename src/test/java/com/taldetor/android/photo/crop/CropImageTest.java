/*
 * Opens the crop screen on a 200x100 picture, red on the left half and blue on the right, with the
 * extras its callers send. It then drags the crop rectangle through real touch events and saves
 * the result. The open helper puts the aspect and output arguments into the extras in the order
 * its comment describes. The drag helper turns picture pixels into view coordinates, so each test
 * can say where in the picture it drags.
 */
package com.taldetor.android.photo.crop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CropImageTest {

	/** A 200x100 picture, red on the left half and blue on the right. */
	private static String picture() throws Exception {
		Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		// The left 100 columns are red, so any crop with x below 100 contains only red.
		for (int x = 0; x < 100; x++)
			for (int y = 0; y < 100; y++)
				b.setPixel(x, y, Color.RED);
		File f = new File(Environment.getExternalStorageDirectory(), "pic.png");
		FileOutputStream os = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		return f.getPath();
	}

	/** The extras in the order MainActivity.openCropImage puts its arguments (aspect into output). */
	private static CropImage open(int aX, int aY, int outX, int outY, boolean noFace) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImage.class);
		// A new picture file is written on every open, so repeated opens in one test each start
		// from a fresh file.
		intent.putExtra("imagePath", picture());
		intent.putExtra("noFaceDetection", noFace);
		intent.putExtra("outputX", aX);
		intent.putExtra("outputY", aY);
		intent.putExtra("aspectX", outX);
		intent.putExtra("aspectY", outY);
		intent.putExtra("degree", 0);
		intent.putExtra("scale", true);
		intent.putExtra("width", 600);
		intent.putExtra("height", 600);
		CropImage a = Robolectric.buildActivity(CropImage.class, intent).setup().get();
		// Runs the queued main-looper work so that the view is laid out and has a crop rectangle
		// before the test reads or drags it.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private static CropImageView view(Activity a) {
		return (CropImageView) a.findViewById(R.id.sin_crop_image_view);
	}

	/** Drags in picture pixels, from (x,y) by (dx,dy), through the view's touch handling. */
	private static void drag(CropImageView v, float x, float y, float dx, float dy) {
		// The picture is fitted into the view and centred. For a 400x400 view, s = min(2, 4) = 2,
		// ox = 0, oy = (400 - 200) / 2 = 100, so picture pixel (180, 50) maps to view point (360,
		// 200).
		float s = Math.min(v.getWidth() / 200f, v.getHeight() / 100f);
		float ox = (v.getWidth() - 200 * s) / 2, oy = (v.getHeight() - 100 * s) / 2;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, ox + x * s, oy + y * s, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, ox + (x + dx) * s, oy + (y + dy) * s, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, ox + (x + dx) * s, oy + (y + dy) * s, 0));
	}

	private static Bitmap save(Activity a) {
		// Saving sets RESULT_OK with the path of the written crop, which is decoded and returned.
		a.findViewById(R.id.sin_photo_crop_image_save).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		return BitmapFactory.decodeFile(shadowOf(a).getResultIntent().getStringExtra("path"));
	}

	@Test
	public void toolCropSavesTheRectangleTheUserSet() throws Exception {
		CropImage a = open(0, 0, 0, 0, false);
		// the proposal is 4/5 of the picture, centred: (20,10)-(180,90); its right edge goes to 100
		drag(view(a), 180, 50, -80, 0);
		Bitmap out = save(a);
		assertEquals(80, out.getWidth());
		assertEquals(80, out.getHeight());
		assertEquals(Color.RED, out.getPixel(0, 0));
		assertEquals(Color.RED, out.getPixel(79, 79));
	}

	@Test
	public void aspectIsHeldAndOutputScalesOnlyWhenBothAreSet() throws Exception {
		// pop-art strip: aspect 1:2, output (0, 1) leaves the size alone
		CropImage a = open(0, 1, 1, 2, true);
		RectF c = view(a).getCrop();
		assertEquals(0.5f, c.width() / c.height(), 0.001f);
		// Drags the bottom-right corner 10 picture pixels to the left; the same RectF object c is
		// read again afterwards.
		drag(view(a), c.right, c.bottom, -10, 0);
		assertEquals(0.5f, c.width() / c.height(), 0.001f);
		// With the 1:2 ratio kept, a width of 30 gives a height of 60, and the saved file has that
		// size because the output is not scaled.
		assertEquals(30, c.width(), 0.001f);
		Bitmap out = save(a);
		assertEquals(30, out.getWidth());
		assertEquals(60, out.getHeight());

		// Output 40x30 with no aspect: both output values are set, so the saved file is scaled to
		// exactly 40x30.
		assertEquals(40, save(open(40, 30, 0, 0, true)).getWidth());
		assertEquals(30, save(open(40, 30, 0, 0, true)).getHeight());
	}

	@Test
	public void discardReturnsCanceled() throws Exception {
		CropImage a = open(0, 0, 0, 0, false);
		// Discard finishes the screen with RESULT_CANCELED and returns no picture.
		a.findViewById(R.id.sin_photo_crop_image_discard).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}
}
