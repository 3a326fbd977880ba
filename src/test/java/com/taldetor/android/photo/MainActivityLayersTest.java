/*
 * Robolectric tests for layers placed over the picture. Each test picks a layer through the bottom
 * menu and the screens it starts, moves it with drag and grows it with growFromCorner. done then
 * presses Done and shares, finds the layer's box as the pixels that differ from the red and blue
 * picture, and resets the editor with Clean. Boxes are in picture pixels, so screen distances are
 * divided by scale() before comparing: a 40-pixel screen drag at scale 2 moves a box 20 picture
 * pixels.
 */
package com.taldetor.android.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;

import com.taldetor.android.R;
import com.taldetor.android.photo.callout.CalloutRes;
import com.taldetor.android.photo.clipart.ClipArt;
import com.taldetor.android.photo.collage.CollagePreviewActivity;
import com.taldetor.android.photo.frame.Frame;
import com.taldetor.android.photo.sticker.StickerRes;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Text art, callouts, stickers, clip art, collage layers and frames: placed on the canvas, moved and
 * scaled with their handles, stamped into the saved image by Done.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityLayersTest extends EditorTestBase {

	static Bitmap square(int size, int color) {
		Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	/** Where the saved image differs from the picture. */
	static Rect changed(Bitmap saved) {
		Rect box = new Rect();
		for (int x = 0; x < saved.getWidth(); x++)
			for (int y = 0; y < saved.getHeight(); y++)
				if (saved.getPixel(x, y) != (x < 100 ? RED : BLUE))
					box.union(x, y, x + 1, y + 1);
		return box;
	}

	Bitmap saved;

	/** Done on the layer dashboard: the box the layer takes in the saved image. Clean then starts over. */
	Rect done() throws Exception {
		click(R.id.dashboardDoneId);
		saved = shared();
		Rect box = changed(saved);
		click(R.id.menu_item_clean);
		// Confirming Clean returns the editor to the picture, so the next pick starts fresh.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return box;
	}

	/** A drag on the screen, from a picture pixel, by (dx, dy) screen pixels. */
	void drag(float x, float y, float dx, float dy) {
		dragOnScreen(onScreen(x, y), dx, dy);
	}

	void dragOnScreen(float[] p, float dx, float dy) {
		screen(); // the canvas draws the layer, and with it where its handles are
		touch(MotionEvent.ACTION_DOWN, p);
		// One move straight to the end and an up there, so the layer takes the whole offset in a
		// single step.
		touch(MotionEvent.ACTION_MOVE, new float[] { p[0] + dx, p[1] + dy });
		touch(MotionEvent.ACTION_UP, new float[] { p[0] + dx, p[1] + dy });
	}

	/**
	 * The layer, first left where it is placed (box a), then dragged by its middle and grown by its
	 * bottom-right handle: the same middle moved by the drag, and larger.
	 */
	void assertMovedAndScaled(Rect a, Rect b, float dx, float dy) {
		float s = scale();
		// The middle must move by the screen drag divided by the scale, within 2 pixels, which
		// holds only if growing keeps the middle where the drag left it.
		assertEquals(a.exactCenterX() + dx / s, b.exactCenterX(), 2);
		assertEquals(a.exactCenterY() + dy / s, b.exactCenterY(), 2);
		// At least 5 picture pixels wider after the handle is dragged 16 screen pixels.
		assertTrue(b.width() > a.width() + 4);
	}

	/** The handle of a layer of box a moved by (dx, dy): just outside its bottom-right corner. */
	void growFromCorner(Rect a, float dx, float dy) {
		float s = scale();
		// Starts at the old corner plus the drag plus 6 screen pixels, in picture pixels: at scale
		// 2, a box ending at (120, 60) and moved by (-40, 20) gives (120 - 17, 60 + 13) = (103,
		// 73).
		drag(a.right + (dx + 6) / s, a.bottom + (dy + 6) / s, 16, 16);
	}

	void pickText() throws Exception {
		menu(2, R.id.dashboardItemId);
		answer(started(), new Intent().putExtra("text", "Hi").putExtra("styleIndex", 0));
	}

	@Test
	public void textArtIsPlacedMovedScaledAndStampedUndoAndCancelDropIt() throws Exception {
		pickText();
		// The first placement is left where it lands; its box a is the reference for the moved
		// copy.
		Rect a = done();
		assertTrue(a.width() > 10);

		pickText();
		// Drags from a's middle, 40 screen pixels left and 20 down, then grows the layer from the
		// moved corner.
		drag(a.exactCenterX(), a.exactCenterY(), -40, 20);
		growFromCorner(a, -40, 20);
		assertMovedAndScaled(a, done(), -40, 20);

		pickText();
		// Undo before Done drops the text, and so does Cancel, so the final share differs from the
		// picture nowhere.
		click(R.id.dashboardUndolId);
		click(R.id.dashboardDoneId);
		pickText();
		click(R.id.dashboardCancelId);
		assertTrue(changed(shared()).isEmpty());
	}

	void pickClipart(int type) throws Exception {
		menu(4, R.id.dashboardItemId);
		answer(started(), new Intent().putExtra("selectedCategory", 0));
		// Set before the item answer that places the clip art.
		ClipArt.downloadedBitmap = square(40, Color.GREEN);
		answer(started(), new Intent().putExtra("clipartResId", -1).putExtra("clipartType", type));
	}

	@Test
	public void clipArtIsPlacedMovedScaledAndStampedUndoAndCancelDropIt() throws Exception {
		pickClipart(0);
		Rect a = done();
		// 40 screen pixels wide, in the middle of the screen
		assertEquals(40 / scale(), a.width(), 2);
		// The box's centre is the square's green.
		assertEquals(Color.GREEN, saved.getPixel(a.centerX(), a.centerY()));

		pickClipart(0);
		drag(a.exactCenterX(), a.exactCenterY(), -40, 20);
		growFromCorner(a, -40, 20);
		assertMovedAndScaled(a, done(), -40, 20);

		pickClipart(0);
		click(R.id.dashboardUndolId);
		click(R.id.dashboardDoneId);
		pickClipart(0);
		click(R.id.dashboardCancelId);
		assertTrue(changed(shared()).isEmpty());
	}

	@Test
	public void svgClipArtIsDrawnAsItsShapes() throws Exception {
		File svg = new File(ctx.getCacheDir(), "star.svg");
		FileWriter w = new FileWriter(svg);
		// A 40 x 20 green rectangle drawn as SVG and placed with clipartType 1.
		w.write("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"40\" height=\"20\">"
				+ "<rect x=\"0\" y=\"0\" width=\"40\" height=\"20\" fill=\"#00ff00\"/></svg>");
		w.close();
		ClipArt.downloadedSvgPath = svg.getPath();
		pickClipart(1);
		Rect a = done();
		// The shape keeps its 40 x 20 size in screen pixels.
		assertEquals(40 / scale(), a.width(), 2);
		assertEquals(20 / scale(), a.height(), 2);

		pickClipart(1);
		drag(a.exactCenterX(), a.exactCenterY(), -40, 20);
		growFromCorner(a, -40, 20);
		Rect b = done();
		assertMovedAndScaled(a, b, -40, 20);
	}

	@Test
	public void collageLayerComesFromTheGalleryThroughThePreview() throws Exception {
		String photo = save(square(60, Color.YELLOW), "photo.png");
		menu(5, R.id.dashboardItemId);
		answer(started(), new Intent().putExtra("socialType", "gallery"));
		Intent chooser = started();
		// The gallery source starts a chooser that wraps an ACTION_GET_CONTENT intent.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// The chooser's answer is the file URI of the saved yellow square.
		answer(chooser, new Intent().setData(Uri.fromFile(new File(photo))));
		Intent preview = started();
		assertEquals(CollagePreviewActivity.class.getName(), preview.getComponent().getClassName());
		// The preview gets the same path, and its answer places a 60-pixel layer.
		assertEquals(photo, preview.getStringExtra("path"));
		answer(preview, new Intent().putExtra("path", photo));
		Rect a = done();
		assertEquals(60 / scale(), a.width(), 2);
		assertEquals(Color.YELLOW, saved.getPixel(a.centerX(), a.centerY()));
	}

	@Test
	public void collagePhotoFromASocialSourceIsDownloadedWhileTheEditorGoesOn() throws Exception {
		DownloadHostRule.HeldHost host = new DownloadHostRule.HeldHost(new File(save(square(60, Color.YELLOW), "photo.png")));
		menu(5, R.id.dashboardItemId);
		answer(started(), new Intent().putExtra("socialType", "fbPhotos"));
		// Answering with the host's URL starts the download. The reply is still held when answer
		// returns, so answered is false.
		answer(started(), new Intent().putExtra("path", host.url));
		assertFalse(host.answered);
		host.release();
		// The preview starts only after the download, with a local copy whose point (30, 30) is
		// yellow.
		Intent preview = started();
		assertEquals(CollagePreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals(Color.YELLOW, BitmapFactory.decodeFile(preview.getStringExtra("path")).getPixel(30, 30));
		// The server is not part of the rule, so the test stops it itself.
		host.stop();
	}

	void pickCallout() throws Exception {
		menu(1, R.id.dashboardItemId);
		answer(started(), new Intent().putExtra("text", "Hello").putExtra("styleIndex", 0).putExtra("callout", CalloutRes.callout_1));
	}

	@Test
	public void calloutIsMovedByItsBodyAndGrownByItsHandle() throws Exception {
		pickCallout();
		Rect a = done();
		// the body is placed 200 x 140 at (100, 100) on the screen, its tail below it
		pickCallout();
		// (200, 170) is the body's centre, so this moves the whole callout 40 left and 20 down;
		// the body then spans 60 to 260 across and 120 to 260 down.
		dragOnScreen(new float[] { 200, 170 }, -40, 20);
		// (262, 262) lies just past the moved body's bottom-right corner (260, 260), where its
		// handle is; dragging it 20 right and 20 down grows the callout.
		dragOnScreen(new float[] { 262, 262 }, 20, 20);
		Rect b = done();
		float s = scale();
		// The left edge shows only the move of -40 screen pixels; the right edge ends -40 + 20 =
		// -20 from where it was, because the handle pulled it out.
		assertEquals(a.left - 40 / s, b.left, 2);
		assertEquals(a.right - 20 / s, b.right, 2);
	}

	@Test
	public void stickerStampsWhereTappedUndoTakesTheLastCancelKeepsWhatWasDone() throws Exception {
		StickerRes.downloadedBitmap = square(20, Color.GREEN);
		menu(3, R.id.dashboardItemId);
		answer(started(), new Intent().putExtra("symbolId", -1).putExtra("symbolType", 0));
		// Each down and up stamps a sticker where the finger was; one goes on each half.
		touch(MotionEvent.ACTION_DOWN, onScreen(50, 50));
		touch(MotionEvent.ACTION_UP, onScreen(50, 50));
		touch(MotionEvent.ACTION_DOWN, onScreen(150, 50));
		touch(MotionEvent.ACTION_UP, onScreen(150, 50));
		assertEquals(Color.GREEN, shown(150, 50));
		// Undo removes the last stamp, the one over blue.
		click(R.id.dashboardUndolId);
		assertEquals(BLUE, shown(150, 50));
		// Done keeps the stamp on the red half.
		click(R.id.dashboardDoneId);

		StickerRes.downloadedBitmap = square(20, Color.GREEN);
		menu(3, R.id.dashboardItemId);
		answer(started(), new Intent().putExtra("symbolId", -1).putExtra("symbolType", 0));
		touch(MotionEvent.ACTION_DOWN, onScreen(150, 50));
		touch(MotionEvent.ACTION_UP, onScreen(150, 50));
		// Cancel drops the stamp that was not finished at (150, 50) but keeps the one kept by
		// Done.
		click(R.id.dashboardCancelId);
		// the sticker is scaled to 50 x 50, centred where the finger was
		assertEquals(new Rect(25, 25, 75, 75), changed(shared()));
	}

	@Test
	public void frameGoesOverTheDraggedPictureAndBecomesTheNewImage() throws Exception {
		// A 300 x 200 black frame with a transparent opening from 20 to 279 across and from 20 to
		// 179 down.
		Bitmap frame = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.BLACK);
		for (int x = 20; x < 280; x++)
			for (int y = 20; y < 180; y++)
				frame.setPixel(x, y, Color.TRANSPARENT);
		Frame.downloadedFramePath = save(frame, "frame.png");
		// Cell 6 opens the frames; frame_dashboardFrameId reopens the list while the frame
		// dashboard is showing.
		menu(6, R.id.frame_dashboardFrameId);
		answer(started(), new Intent().putExtra("selectedCategory", 0));
		answer(started(), new Intent().putExtra("frameResId", -1));
		// the picture under the frame, dragged right by a tenth of the frame's width on the screen
		float frameScale = Math.min((float) ctx.getResources().getDisplayMetrics().widthPixels / 300,
				(ctx.getResources().getDisplayMetrics().heightPixels - 50f) / 200);
		// The frame scale is worked out like scale() but for 300 x 200, so 30 frame pixels on the
		// screen are a tenth of the frame's width.
		drag(100, 50, 30 * frameScale, 0);
		click(R.id.frame_dashboardDoneId);
		Bitmap framed = main.mainView.origBitmap;
		assertEquals(300, framed.getWidth());
		// (10, 100) is in the black border.
		assertEquals(Color.BLACK, framed.getPixel(10, 100));
		// (25, 100) is inside the opening but left of the dragged picture, so it is fully
		// transparent.
		assertEquals(0, framed.getPixel(25, 100));
		assertEquals(RED, framed.getPixel(80, 100));
		assertEquals(BLUE, framed.getPixel(250, 100));
	}
}
