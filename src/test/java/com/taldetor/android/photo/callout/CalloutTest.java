/*
 * Checks callout geometry on its own: a body rectangle (srcRect) and a tail rectangle (dstRect)
 * built from a shape and a style, with touches that move, scale or reposition them. drag replays
 * one down, move and up gesture and reports whether the down was taken, so each test reads the
 * rectangles after a whole gesture. The last test maps screen coordinates to image pixels and
 * draws into a bitmap.
 */
package com.taldetor.android.photo.callout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalloutTest {

	/**
	 * As the editor builds it: the 100x70 rect body 200 wide at (100,100), so 200x140; the 25x30
	 * tail 50 wide, so 50x60, at (150, 216). The scale handle sits on (300,240), the tail's move
	 * handle on (175,276); both are 30 px.
	 */
	private Callout editorCallout() {
		return new Callout(RuntimeEnvironment.getApplication(), CalloutRes.callout_3, CalloutStyle.BLACK_WHITE_SIMPLE, "ABC", 200, 50, 100, 100, true);
	}

	private boolean drag(Callout callout, float x, float y, float dx, float dy) {
		// Move and up are sent only when the down hit, as a view gets no further events after an
		// unconsumed down.
		boolean hit = callout.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		if (hit) {
			callout.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
			callout.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		}
		return hit;
	}

	@Test
	public void bodyDragMovesBodyAndTail() {
		Callout callout = editorCallout();
		assertEquals(new Rect(100, 100, 300, 240), callout.srcRect);
		assertEquals(new Rect(150, 216, 200, 276), callout.dstRect);
		// A press inside the body, away from the tail, shifts both rectangles by the same offset
		// of 10 and 20.
		assertTrue(drag(callout, 250, 150, 10, 20));
		assertEquals(new Rect(110, 120, 310, 260), callout.srcRect);
		assertEquals(new Rect(160, 236, 210, 296), callout.dstRect);
	}

	@Test
	public void scaleHandleResizesOnlyTheBody() {
		Callout callout = editorCallout();
		// (305,245) lies within the 30 px scale handle at (300,240). Dragging it by 40,20 moves
		// only the body's right and bottom edges, from 300 to 340 and from 240 to 260.
		assertTrue(drag(callout, 305, 245, 40, 20));
		assertEquals(new Rect(100, 100, 340, 260), callout.srcRect);
		assertEquals(new Rect(150, 216, 200, 276), callout.dstRect);
	}

	@Test
	public void tailAndItsHandleMoveOnlyTheTail() {
		Callout callout = editorCallout();
		// Inside the tail where it overlaps the body: the tail wins.
		assertTrue(drag(callout, 175, 230, -30, 10));
		// The tail moves by -30,10: left goes from 150 to 120 and top from 216 to 226.
		assertEquals(new Rect(120, 226, 170, 286), callout.dstRect);
		// On the move handle, below the tail's box.
		assertTrue(drag(callout, 145, 298, 0, 20));
		// The handle moved with the tail to (145,286), so (145,298) is still within its 30 px. The
		// 20 px drag moves top from 226 to 246 and leaves the body as built.
		assertEquals(new Rect(120, 246, 170, 306), callout.dstRect);
		assertEquals(new Rect(100, 100, 300, 240), callout.srcRect);
	}

	@Test
	public void downOutsideIsNotConsumed() {
		Callout callout = editorCallout();
		// (20,20) hits neither rectangle nor a handle, so the down is refused and nothing moves.
		assertFalse(drag(callout, 20, 20, 50, 50));
		assertEquals(new Rect(100, 100, 300, 240), callout.srcRect);
	}

	@Test
	public void scalePropertiesMapScreenToImagePixels() {
		Callout callout = editorCallout();
		// Image shown from (50,100) at half size: x' = (x - 50) / 0.5, y' = (y - 100) / 0.5.
		callout.initScaleProperties(50, 100, 0.5f);
		// Each body edge maps by the formula above: left (100-50)/0.5 = 100, top (100-100)/0.5 =
		// 0, right (300-50)/0.5 = 500, bottom (240-100)/0.5 = 280.
		assertEquals(new Rect(100, 0, 500, 280), callout.srcRect);
		Bitmap image = Bitmap.createBitmap(600, 420, Bitmap.Config.ARGB_8888);
		callout.drawCallout(new Canvas(image));
		// (130,40) and (300,1) lie inside the mapped body and take the style's colours. (520,40)
		// lies right of its 500 edge and stays transparent.
		assertEquals(Color.BLACK, image.getPixel(130, 40));
		assertEquals(Color.WHITE, image.getPixel(300, 1));
		assertEquals(0, image.getPixel(520, 40));
	}
}
