/*
 * Runs native pixel effects on tiny bitmaps and checks exact output pixels that can be worked out
 * by hand. Each helper copies a bitmap into a direct buffer in native byte order and calls
 * ImageOpUtil. The FilterCallback from into() turns the returned buffer back into an ARGB_8888
 * bitmap in the shared fields, which the helper then returns, so every helper depends on the
 * callback having run before filter returns. step() builds a vertical edge for the convolution and
 * neighbourhood checks. coords() writes each pixel's position into red and green, so the source of
 * any warped pixel can be read straight back.
 */
package com.taldetor.android.photo.imgop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.taldetor.android.photo.effects.Effects;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The pixel effects of the native library, run on small bitmaps through ImageOpUtil and
 * ImageOpRunnable the way the previews and the editor call them.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageOpFiltersTest {

	/**
	 * Written by the callback from into(); each filter call overwrites them, so a test must read
	 * one result before making its next call.
	 */
	private Bitmap result;
	private Buffer resultBuffer;
	private int resultType;

	private static ByteBuffer buffer(Bitmap b) {
		// Four bytes per ARGB_8888 pixel: a 2x1 image needs 8 bytes, a 64x64 one needs 16384.
		ByteBuffer bb = ByteBuffer.allocateDirect(b.getWidth() * 4 * b.getHeight());
		bb.order(ByteOrder.nativeOrder());
		b.copyPixelsToBuffer(bb);
		// copyPixelsToBuffer leaves the position at the end; without this rewind the reader would
		// start past the pixels.
		bb.position(0);
		return bb;
	}

	/**
	 * Width and height are captured here because the callback receives only the buffer.
	 */
	private FilterCallback into(final int w, final int h) {
		return new FilterCallback() {
			public void update(int filterType, Buffer dstPixels) {
				resultType = filterType;
				resultBuffer = dstPixels;
				// The buffer may arrive with its position moved, and copyPixelsFromBuffer reads
				// from the current position.
				dstPixels.position(0);
				result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				result.copyPixelsFromBuffer(dstPixels);
			}
		};
	}

	/** As EffectListItem and MainView call it: in-place types get the pixels alone, with no destination. */
	private Bitmap filter(int type, Bitmap src, int radius) {
		int w = src.getWidth(), h = src.getHeight();
		ImageOpUtil op = new ImageOpUtil();
		op.setFilterCallBack(into(w, h));
		// The five listed type numbers get a null destination; CARICATURE gets its centre at (w/2,
		// h/2) and a last argument of 0 (for 64x64 that centre is (32, 32)); a positive radius
		// picks the radius overload.
		if (type == 14 || type == 19 || type == 28 || type == 29 || type == 31)
			op.filter(type, buffer(src), null, w, h);
		else if (type == Effects.CARICATURE)
			op.filter(type, buffer(src), buffer(src), w, h, w / 2, h / 2, 0);
		else if (radius > 0)
			op.filter(type, buffer(src), buffer(src), w, h, radius);
		else
			op.filter(type, buffer(src), buffer(src), w, h);
		// Stays at the previous call's bitmap, or null, if the callback never ran.
		return result;
	}

	private Bitmap convolution(Bitmap src, int[] matrix, int bias) {
		ImageOpUtil op = new ImageOpUtil();
		op.setFilterCallBack(into(src.getWidth(), src.getHeight()));
		op.convolution(buffer(src), buffer(src), src.getWidth(), src.getHeight(), matrix, 1, bias);
		return result;
	}

	private static Bitmap image(int w, int h, int... colors) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < colors.length; i++)
			b.setPixel(i % w, i / w, colors[i]);
		return b;
	}

	/** Gray left of the middle column, another gray from it on. */
	private static Bitmap step(int w, int h, int left, int right) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				b.setPixel(x, y, x < w / 2 ? Color.rgb(left, left, left) : Color.rgb(right, right, right));
		return b;
	}

	/** Every pixel tells where it is: red = x, green = y. */
	private static Bitmap coords(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				b.setPixel(x, y, Color.rgb(x, y, 0));
		return b;
	}

	private static void assertFrom(Bitmap warped, int x, int y, int sx, int sy) {
		// A warp that moved a pixel to (x,y) from (sx,sy) leaves rgb(sx, sy, 0) there.
		assertEquals("pixel " + x + "," + y, Color.rgb(sx, sy, 0), warped.getPixel(x, y));
	}

	private static void assertGray(int v, Bitmap b, int x, int y) {
		assertEquals("pixel " + x + "," + y, Color.rgb(v, v, v), b.getPixel(x, y));
	}

	@Test
	public void theEditorsWorkerInvertsInPlaceAndHandsBackTheSourceBuffer() {
		// The runnable's context is set to a started activity, and its results come back through
		// the main looper, which the test drives by hand below.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ImageOpRunnable runnable = new ImageOpRunnable();
		Thread worker = new Thread(runnable);
		// Daemon, so a worker that keeps waiting for requests does not keep the JVM alive after
		// the test.
		worker.setDaemon(true);
		worker.start();
		runnable.context = activity;
		runnable.setFilterCallBack(into(2, 1));
		ByteBuffer pixels = buffer(image(2, 1, Color.rgb(200, 100, 50), Color.rgb(0, 128, 255)));
		// With a null destination the negative is written into pixels itself, which is why the
		// callback must hand back that same buffer.
		runnable.filter(Effects.NEGATIVE, pixels, null, 2, 1);
		// a new request comes before the screen takes the first result
		for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			try { Thread.sleep(10); } catch (InterruptedException e) { }
		}
		// The second request is queued while the first result is still waiting on the main looper.
		runnable.filter(Effects.GRAYSCALE, buffer(image(2, 1)), buffer(image(2, 1)), 2, 1);
		// Exactly one task runs, so the checks see the first result even though a second request
		// is pending.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(Effects.NEGATIVE, resultType);
		assertSame(pixels, resultBuffer);
		// 255 minus each channel: (200,100,50) becomes (55,155,205).
		assertEquals(Color.rgb(55, 155, 205), result.getPixel(0, 0));
		// (0,128,255) becomes (255,127,0).
		assertEquals(Color.rgb(255, 127, 0), result.getPixel(1, 0));
	}

	@Test
	public void pointOperations() {
		Bitmap src = image(4, 1, Color.rgb(200, 100, 50), Color.rgb(10, 128, 255), Color.rgb(64, 0, 255), Color.rgb(60, 200, 60));

		Bitmap negative = filter(Effects.NEGATIVE, src, 0);
		assertEquals(Color.rgb(55, 155, 205), negative.getPixel(0, 0));
		// (10,128,255) becomes (245,127,0).
		assertEquals(Color.rgb(245, 127, 0), negative.getPixel(1, 0));

		Bitmap gray = filter(Effects.GRAYSCALE, src, 0);
		assertGray(142, gray, 3, 0);   // (60*77 + 200*150 + 60*29) / 256
		int g = gray.getPixel(2, 0);
		// Pixel 2 has green 0, yet red and blue still weigh in, so only an equal gray above zero
		// is required.
		assertTrue(Color.red(g) == Color.green(g) && Color.green(g) == Color.blue(g) && Color.red(g) > 0);
		// POP_COLOR gives the same gray as GRAYSCALE at pixel 0.
		assertEquals(gray.getPixel(0, 0), filter(Effects.POP_COLOR, src, 0).getPixel(0, 0));

		Bitmap solarized = filter(Effects.SOLARIZATION, src, 0);
		// Channels of 128 and above are inverted, while 100 and below are kept: (200,100,50) gives
		// (55,100,50) and (10,128,255) gives (10,127,0).
		assertEquals(Color.rgb(55, 100, 50), solarized.getPixel(0, 0));
		assertEquals(Color.rgb(10, 127, 0), solarized.getPixel(1, 0));

		Bitmap gamma = filter(Effects.GAMMA_CORRECTION, src, 0);
		assertEquals(Color.rgb(128, 0, 255), gamma.getPixel(2, 0));   // 255 * (64/255)^0.5
		// With exponent 0.5, 60 becomes 255 * sqrt(60/255), about 123.7, shown as 124; 200 becomes
		// about 225.8, shown as 226.
		assertEquals(Color.rgb(124, 226, 124), gamma.getPixel(3, 0));
	}

	@Test
	public void convolutionsOnAStep() {
		// Columns 0-3 are 100 and columns 4-7 are 200.
		Bitmap src = step(8, 4, 100, 200);

		int[] emboss = {-1, 0, 0, 0, 0, 0, 0, 0, 1};
		Bitmap embossed = convolution(src, emboss, 128);
		// Top-left is subtracted and bottom-right added, plus bias 128: on a flat area that is
		// -100 + 100 + 128 = 128, and at (3,1) it is -100 + (4,2) = 200, giving 228.
		assertGray(128, embossed, 1, 1);
		assertGray(228, embossed, 3, 1);
		assertGray(228, embossed, 4, 1);
		// At the corner (7,3) the result is 128, consistent with edge pixels being repeated past
		// the border.
		assertGray(128, embossed, 7, 3);

		int[] sharpen = {-1, -1, -1, -1, 9, -1, -1, -1, -1};
		Bitmap sharp = convolution(src, sharpen, 0);
		assertGray(100, sharp, 1, 1);
		// At (3,1): 9*100 - 5*100 - 3*200 = -200, clamped to 0; at (4,1): 9*200 - 3*100 - 5*200 =
		// 500, clamped to 255.
		assertGray(0, sharp, 3, 1);
		assertGray(255, sharp, 4, 1);
		assertGray(200, sharp, 6, 2);

		int[] edges = {0, 1, 0, 1, -4, 1, 0, 1, 0};
		Bitmap edged = convolution(src, edges, 0);
		assertGray(0, edged, 1, 1);
		// The Laplacian at (3,1) is 100+100+100+200 - 4*100 = 100; at (4,1) it is -100, clamped to
		// 0.
		assertGray(100, edged, 3, 1);
		assertGray(0, edged, 4, 1);
		// On the top row the result is 0, as it would be with the missing upper neighbour repeated
		// as 200.
		assertGray(0, edged, 6, 0);
	}

	@Test
	public void geometricWarps() {
		Bitmap src = coords(64, 64);   // centre (32, 32), radius 16 + 16

		Bitmap fishEye = filter(Effects.FISH_EYE, src, 0);
		// The centre maps to itself, and the corner (2,2), outside the radius, is untouched.
		assertFrom(fishEye, 32, 32, 32, 32);
		assertFrom(fishEye, 48, 32, 43, 32);   // 32 * asin(16/32) * 2/pi
		// A pixel 24 above the centre reads from 17 above it.
		assertFrom(fishEye, 32, 8, 32, 15);
		assertFrom(fishEye, 2, 2, 2, 2);

		Bitmap caricature = filter(Effects.CARICATURE, src, 0);   // radius 0: to the far corner
		assertFrom(caricature, 48, 32, 38, 32);   // 16 * 16 / 45.25
		// The far corner reads from only one pixel further in.
		assertFrom(caricature, 63, 63, 62, 62);

		Bitmap swirled = filter(Effects.SWIRLED, src, 0);   // pi/4 at the centre, pi/8 at 16
		assertFrom(swirled, 48, 32, 47, 38);
		// The far corner is outside the swirl and unchanged.
		assertFrom(swirled, 1, 1, 1, 1);

		Bitmap cylinder = filter(Effects.CYLINDER_MIRROR, src, 0);
		assertFrom(cylinder, 0, 5, 0, 5);
		// The mapping is symmetric about column 32: a pixel 16 out on either side reads from 11
		// out, while both outer edges are unchanged.
		assertFrom(cylinder, 16, 5, 21, 5);
		assertFrom(cylinder, 48, 40, 43, 40);
		assertFrom(cylinder, 63, 40, 63, 40);

		Bitmap sheared = filter(Effects.SHEAR, src, 0);
		// Row 33 is unshifted; row 0 reads from 8 columns further left and row 63 from 7 further
		// right, and where the source falls outside the image the pixel is opaque black.
		assertFrom(sheared, 20, 0, 12, 0);
		assertEquals(Color.BLACK, sheared.getPixel(5, 0));
		assertFrom(sheared, 20, 33, 20, 33);
		assertFrom(sheared, 20, 63, 27, 63);
		assertEquals(Color.BLACK, sheared.getPixel(60, 63));

		Bitmap ribbed = filter(Effects.BATHROOM_1, src, 0);
		assertFrom(ribbed, 0, 9, 0, 9);
		// BATHROOM_1 moves pixels along x only; at the same points BATHROOM_2 below also moves
		// them along y.
		assertFrom(ribbed, 8, 9, 4, 9);
		assertFrom(ribbed, 15, 9, 18, 9);

		Bitmap blocks = filter(Effects.BATHROOM_2, src, 0);
		assertFrom(blocks, 15, 9, 18, 6);
		assertFrom(blocks, 8, 23, 4, 26);

		Bitmap melted = filter(Effects.MELT, src, 0);
		// The loop checks rules rather than exact values: each column keeps its x, the top row is
		// fixed, and down a column the source row never lies below the pixel and never goes back
		// up. Counting columns whose bottom pixel moved shows that more than half of them melted.
		int moved = 0;
		for (int x = 0; x < 64; x++) {
			assertFrom(melted, x, 0, x, 0);
			for (int y = 1; y < 64; y++) {
				int p = melted.getPixel(x, y);
				assertEquals(x, Color.red(p));
				assertTrue(Color.green(p) <= y && Color.green(p) >= Color.green(melted.getPixel(x, y - 1)));
			}
			if (Color.green(melted.getPixel(x, 63)) < 63)
				moved++;
		}
		assertTrue(moved > 32);
	}

	@Test
	public void blockAndNeighbourhoodFilters() {
		Bitmap pixelized = filter(Effects.PIXELIZE, coords(12, 12), 6);
		for (int y = 0; y < 12; y++)
			for (int x = 0; x < 12; x++)
				assertFrom(pixelized, x, y, x < 6 ? 3 : 9, y < 6 ? 3 : 9);   // each block's mean

		Bitmap blurred = filter(Effects.BLUR, step(16, 4, 0, 255), 3);
		assertGray(0, blurred, 0, 2);
		assertGray(109, blurred, 7, 2);   // 3 white columns of 7
		// Seven columns centred on 8 (5 to 11) hold four white ones: 4*255/7, about 145.7, shown
		// as 146.
		assertGray(146, blurred, 8, 2);
		assertGray(255, blurred, 15, 2);

		Bitmap oil = filter(Effects.OIL, step(8, 8, 0, 255), 0);
		assertGray(0, oil, 3, 4);      // the hard edge stays where blur softens it
		assertGray(255, oil, 4, 4);
		Bitmap speck = step(9, 9, 90, 90);
		speck.setPixel(4, 4, Color.rgb(250, 250, 250));
		// A lone 250 pixel in a field of 90 takes the surrounding value.
		assertGray(90, filter(Effects.OIL, speck, 0), 4, 4);

		// Flat areas keep their own value (100 at (1,1), 200 at (6,1)); only the two columns
		// beside the step change.
		Bitmap relief = filter(Effects.RELIEF_MAP, step(8, 4, 100, 200), 0);
		assertGray(100, relief, 1, 1);
		assertGray(200, relief, 3, 1);   // lit by the rise to its lower right
		assertGray(255, relief, 4, 1);
		assertGray(200, relief, 6, 1);
	}
}
