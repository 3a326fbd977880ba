/*
 * Robolectric tests that run each editor tool and effect from its list. They check the result on
 * the canvas through shown, in mainView's origWidth and origHeight, and in the file that Done or
 * share writes. Every test starts from EditorTestBase's 200 x 100 picture, red on the left and
 * blue on the right. The dashboard's undo goes back to the picture before the last change, Cancel
 * drops a brush, and Done writes the result into the original image path.
 */
package com.taldetor.android.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.SeekBar;

import com.taldetor.android.PhotoContext;
import com.taldetor.android.R;
import com.taldetor.android.photo.crop.CropImage;
import com.taldetor.android.photo.effects.Effects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The editor's tools and effects, from their lists to the canvas and the saved image. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest extends EditorTestBase {

	@Test
	public void rotateTurnsByQuarterTurnsUndoGoesBackDoneKeepsIt() throws Exception {
		// Turning clockwise makes 200 x 100 into 100 x 200 and moves the red left half to the top,
		// so (50, 50) is red and (50, 150) is blue.
		pick(1, 1);
		click(R.id.reduButtonId);
		assertEquals(100, main.mainView.origWidth);
		assertEquals(RED, shown(50, 50));
		assertEquals(BLUE, shown(50, 150));
		click(R.id.effect_dashboardUndolId);
		assertEquals(200, main.mainView.origWidth);
		assertEquals(RED, shown(50, 50));

		// undoButtonId turns the other way: red goes to the bottom, so (50, 50) shows blue.
		click(R.id.undoButtonId);
		assertEquals(BLUE, shown(50, 50));
		click(R.id.effect_dashboardDoneId);
		// Done writes the turn into the original file, which reads back 100 wide with blue on top.
		Bitmap base = BitmapFactory.decodeFile(PhotoContext.getContext().getOriginalImagePath());
		assertEquals(100, base.getWidth());
		assertEquals(BLUE, base.getPixel(50, 50));
		assertEquals(RED, base.getPixel(50, 150));
	}

	@Test
	public void cropShowsTheCropUndoBringsThePictureBackDoneKeepsIt() throws Exception {
		// An 80 x 60 green PNG is returned as the crop screen's result, by its path.
		Bitmap green = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		green.eraseColor(Color.GREEN);
		String cropped = save(green, "cropped.png");
		pick(1, 2);
		Intent crop = started();
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		answer(crop, new Intent().putExtra("path", cropped));
		// The canvas now holds the 80-wide crop, and (40, 30) is its centre.
		assertEquals(80, main.mainView.origWidth);
		assertEquals(Color.GREEN, shown(40, 30));
		click(R.id.effect_dashboardUndolId);
		assertEquals(200, main.mainView.origWidth);

		// This second crop ends with Done, so the saved original is the green crop.
		pick(1, 2);
		answer(started(), new Intent().putExtra("path", cropped));
		click(R.id.effect_dashboardDoneId);
		Bitmap base = BitmapFactory.decodeFile(PhotoContext.getContext().getOriginalImagePath());
		assertEquals(80, base.getWidth());
		assertEquals(Color.GREEN, base.getPixel(40, 30));
	}

	@Test
	public void resizeKeepsTheAspectAndRefusesFiftyOrLess() throws Exception {
		pick(1, 3);
		EditText width = (EditText) dialog().findViewById(R.id.resize_pic_width);
		EditText height = (EditText) dialog().findViewById(R.id.resize_pic_height);
		assertEquals("200", width.getText().toString());
		// Width 50 sets height 25, keeping 200:100. Width 50 is refused, so the neutral button
		// leaves the picture 200 wide.
		width.setText("50");
		assertEquals("25", height.getText().toString());
		dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(200, main.mainView.origWidth);

		pick(1, 3);
		width = (EditText) dialog().findViewById(R.id.resize_pic_width);
		// Width 120 gives a height of 60. The red half now spans x 0 to 59, so (30, 30) is still
		// red.
		width.setText("120");
		dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(120, main.mainView.origWidth);
		assertEquals(60, main.mainView.origHeight);
		assertEquals(RED, shown(30, 30));
		click(R.id.effect_dashboardDoneId);
		assertEquals(120, shared().getWidth());
	}

	@Test
	public void blackAndWhiteOnTheWholeImageFollowsTheSliderAndDoneBakesIt() throws Exception {
		pick(2, Effects.BLACK_AND_WHITE);
		// Mode 1 applies the effect to the whole image, without a brush.
		chooseMode(1);
		// the threshold on the colour sum is 30720 / strength: 242 at the middle, 120 at the top
		assertEquals(Color.WHITE, shown(50, 50));
		// At the middle threshold of 242, red's sum of 340 is above it and turns white, while
		// blue's 220 is below and turns black.
		assertEquals(Color.BLACK, shown(150, 50));
		((SeekBar) main.findViewById(R.id.seekId)).setProgress(255);
		// At progress 255 the threshold drops to 120, below blue's 220, so blue turns white as
		// well.
		assertEquals(Color.WHITE, shown(150, 50));
		click(R.id.effect_dashboardDoneId);
		// Done bakes in the full-strength result, so both halves are white in the shared file.
		Bitmap saved = shared();
		assertEquals(Color.WHITE, saved.getPixel(50, 50));
		assertEquals(Color.WHITE, saved.getPixel(150, 50));
	}

	@Test
	public void colourEffectsChangeTheWholeImageAndUndoTakesThemOff() throws Exception {
		// The first six open a mode dialog and get mode 1, the whole image; the other four apply
		// at once.
		int[] withDialog = { Effects.HUE, Effects.INVERT, Effects.SATURATION, Effects.BRIGHTNESS, Effects.CONTRAST, Effects.SEPIA };
		int[] direct = { Effects.COLORIZE, Effects.PROTANOMALY, Effects.TRITANOPIA, Effects.DEUTERANOPIA };
		for (int i = 0; i < withDialog.length + direct.length; i++) {
			if (i < withDialog.length) {
				pick(2, withDialog[i]);
				chooseMode(1);
			} else
				pick(2, direct[i - withDialog.length]);
			SeekBar seek = (SeekBar) main.findViewById(R.id.seekId);
			// Full strength is meant to move the red pixel away from RED for every effect.
			seek.setProgress(seek.getMax());
			assertNotEquals("effect " + i, RED, shown(50, 50));
			// Undo after each effect lets the next one start from the original picture.
			click(R.id.effect_dashboardUndolId);
			assertEquals("effect " + i, RED, shown(50, 50));
		}
	}

	@Test
	public void modeDialogsOfferABrushTheWholeImageOrAnAddingBrush() throws Exception {
		pick(2, Effects.BLACK_AND_WHITE);
		// Black and white offers two modes, and its dialog cannot be cancelled.
		assertEquals(2, shadowOf(dialog()).getItems().length);
		assertFalse(shadowOf(dialog()).isCancelable());
		// Mode 0 is the brush: nothing changes until a stroke.
		chooseMode(0);
		assertTrue(main.findViewById(R.id.effect_dashboardBrushPanel).isShown());
		assertEquals(RED, shown(50, 50));
		// A stroke along y 50 from x 40 to x 60 whitens (50, 50); (50, 90), 40 pixels off the
		// stroke, stays red.
		stroke(40, 50, 60, 50);
		assertEquals(Color.WHITE, shown(50, 50));
		assertEquals(RED, shown(50, 90));
		click(R.id.effect_dashboardCancelId);
		assertEquals(RED, shown(50, 50));

		pick(2, Effects.HUE);
		// Hue adds a third mode, item 2, which also needs a stroke; the dashboard's undo removes
		// that stroke.
		assertEquals(3, shadowOf(dialog()).getItems().length);
		chooseMode(2);
		stroke(40, 50, 60, 50);
		assertNotEquals(RED, shown(50, 50));
		assertEquals(RED, shown(50, 90));
		click(R.id.effect_dashboardUndolId);
		assertEquals(RED, shown(50, 50));
	}

	@Test
	public void pixelEffectRunsOnTheWholeImageBehindTheWorkingDialog() throws Exception {
		pick(2, Effects.NEGATIVE);
		chooseMode(1);
		// The dialog is kept so that the same object is checked after waiting.
		ProgressDialog working = main.progressDialog;
		waitWorking();
		assertFalse(working.isShowing());
		// Each channel becomes 255 minus its value: red (220, 60, 60) gives (35, 195, 195) and
		// blue (30, 30, 160) gives (225, 225, 95).
		assertEquals(Color.rgb(35, 195, 195), shown(50, 50));
		assertEquals(Color.rgb(225, 225, 95), shown(150, 50));
		click(R.id.effect_dashboardUndolId);
		assertEquals(RED, shown(50, 50));
	}

	@Test
	public void brushPaintsTheEffectOnlyUnderTheStrokeAndUndoTakesStrokesBack() throws Exception {
		pick(2, Effects.NEGATIVE);
		chooseMode(0);
		assertTrue(main.findViewById(R.id.effect_dashboardBrushPanel).isShown());
		// The strokes wait until the working dialog is hidden.
		waitWorking();
		// One stroke per half, so undo can take them back one at a time.
		stroke(40, 50, 60, 50);
		stroke(140, 50, 160, 50);
		assertEquals(Color.rgb(35, 195, 195), shown(50, 50));
		assertEquals(Color.rgb(225, 225, 95), shown(150, 50));
		assertEquals(RED, shown(50, 90));
		// The first undo removes only the later stroke, the one over blue; the second removes the
		// red one.
		click(R.id.effect_dashboardUndolId);
		assertEquals(Color.rgb(35, 195, 195), shown(50, 50));
		assertEquals(BLUE, shown(150, 50));
		click(R.id.effect_dashboardUndolId);
		assertEquals(RED, shown(50, 50));
	}

	@Test
	public void popArtTilesStripsAndColours() throws Exception {
		pick(2, Effects.POP_ART);
		Bitmap tiles = main.mainView.origBitmap;
		assertEquals(200, tiles.getWidth());
		// four half-size copies, each tinted its own way
		assertNotEquals(tiles.getPixel(25, 25), tiles.getPixel(75, 25));
		assertNotEquals(tiles.getPixel(25, 25), tiles.getPixel(125, 25));
		assertNotEquals(tiles.getPixel(25, 25), tiles.getPixel(25, 75));
		click(R.id.effect_dashboardUndolId);
		assertEquals(RED, shown(50, 50));

		pick(2, Effects.POP_ART_2);
		Intent crop = started();
		// Pop art 2 first asks CropImage for output 50 wide with aspect height 100; the test
		// answers with the original path.
		assertEquals(50, crop.getIntExtra("outputX", -1));
		assertEquals(100, crop.getIntExtra("aspectY", -1));
		answer(crop, new Intent().putExtra("path", PhotoContext.getContext().getOriginalImagePath()));
		Bitmap strips = main.mainView.origBitmap;
		assertEquals(200, strips.getWidth());
		// Samples taken 50 pixels apart along y 50 must differ.
		assertNotEquals(strips.getPixel(10, 50), strips.getPixel(60, 50));
		assertNotEquals(strips.getPixel(10, 50), strips.getPixel(110, 50));
		click(R.id.effect_dashboardUndolId);

		pick(2, Effects.POP_ART_3);
		assertNotEquals(main.mainView.origBitmap.getPixel(25, 25), main.mainView.origBitmap.getPixel(125, 25));
		click(R.id.effect_dashboardDoneId);
		// After Done, the shared copy matches the canvas picture at (125, 75).
		assertEquals(main.mainView.origBitmap.getPixel(125, 75), shared().getPixel(125, 75));
	}
}
