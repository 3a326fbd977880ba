package com.taldetor.android.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.SeekBar;

import com.taldetor.android.PhotoContext;
import com.taldetor.android.R;
import com.taldetor.android.photo.crop.CropImage;
import com.taldetor.android.photo.effects.Effects;
import com.taldetor.android.photo.view.MainView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The editor's tools and effects, driven as a user drives them, on a 200 x 100 picture: a red left
 * half and a blue right half, of colour sums 340 and 220.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest {
	static final int RED = Color.rgb(220, 60, 60), BLUE = Color.rgb(30, 30, 160);
	static final Context ctx = RuntimeEnvironment.getApplication();
	ActivityController<MainActivity> controller;
	MainActivity main;

	@Before
	public void openEditor() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		b.eraseColor(BLUE);
		for (int x = 0; x < 100; x++)
			for (int y = 0; y < 100; y++)
				b.setPixel(x, y, RED);
		// as the start screen hands a picked picture to the editor
		PhotoContext.getContext().setOriginalImagePath(save(b, "picture.png"));
		PhotoContext.getContext().setRecentImagePath(null);
		controller = Robolectric.buildActivity(MainActivity.class, new Intent(ctx, MainActivity.class).putExtra("type", "album")).setup();
		main = controller.get();
		idle();
	}

	@After
	public void closeEditor() {
		controller.pause().stop().destroy();
	}

	static String save(Bitmap b, String name) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), name);
		FileOutputStream os = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		return f.getPath();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void click(int id) {
		main.findViewById(id).performClick();
		idle();
	}

	/** The next screen the editor starts, waiting for its threads. */
	Intent started() throws Exception {
		final Intent[] next = new Intent[1];
		DownloadHostRule.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return (next[0] = shadowOf(main).getNextStartedActivity()) != null;
			}
		});
		return next[0];
	}

	/** The screen the editor started answers OK with the given data. */
	void answer(Intent started, Intent data) {
		shadowOf(main).receiveResult(started, Activity.RESULT_OK, data);
		idle();
	}

	/** Tools (type 1) or effects (type 2) from the bottom menu or the open dashboard; the list answers the choice. */
	void pick(int type, int choice) throws Exception {
		View list = main.findViewById(R.id.dashboardEffectId);
		if (list.isShown())
			list.performClick();
		else
			DownloadHostRule.tap((Gallery) main.findViewById(R.id.bottomMenuGalleryId), type == 1 ? 0 : 7);
		answer(started(), new Intent().putExtra("type", type).putExtra(type == 1 ? "selectedTool" : "selectedEffect", choice));
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void chooseMode(int item) {
		shadowOf(dialog()).clickOnItem(item);
		idle();
	}

	/** What the editor's canvas shows, the size of the screen. */
	Bitmap screen() {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		Bitmap screen = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
		main.mainView.draw(new Canvas(screen));
		return screen;
	}

	/** The picture's screen scale, as the canvas fits it to the screen less 50 pixels. */
	float scale() {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		MainView v = main.mainView;
		return Math.min((float) dm.widthPixels / v.origWidth, (dm.heightPixels - 50f) / v.origHeight);
	}

	/** The screen point of a picture pixel. */
	float[] onScreen(float x, float y) {
		return new float[] { main.mainView.left + x * scale(), main.mainView.top + y * scale() };
	}

	/** What the canvas shows at a pixel of the picture. */
	int shown(float x, float y) {
		float[] p = onScreen(x, y);
		return screen().getPixel((int) p[0], (int) p[1]);
	}

	void touch(int action, float[] p) {
		long now = SystemClock.uptimeMillis();
		main.mainView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, p[0], p[1], 0));
		idle();
	}

	/** A stroke over the picture from one pixel to another. */
	void stroke(float x0, float y0, float x1, float y1) {
		touch(MotionEvent.ACTION_DOWN, onScreen(x0, y0));
		touch(MotionEvent.ACTION_MOVE, onScreen(x1, y1));
		touch(MotionEvent.ACTION_UP, onScreen(x1, y1));
	}

	/** Share from the top menu: the copy of the saved image that the share screen gets. */
	Bitmap shared() throws Exception {
		click(R.id.menu_item_share);
		return BitmapFactory.decodeFile(started().getData().getPath());
	}

	void waitWorking() throws Exception {
		DownloadHostRule.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !main.progressDialog.isShowing();
			}
		});
	}

	@Test
	public void rotateTurnsByQuarterTurnsUndoGoesBackDoneKeepsIt() throws Exception {
		pick(1, 1);
		click(R.id.reduButtonId);
		assertEquals(100, main.mainView.origWidth);
		assertEquals(RED, shown(50, 50));
		assertEquals(BLUE, shown(50, 150));
		click(R.id.effect_dashboardUndolId);
		assertEquals(200, main.mainView.origWidth);
		assertEquals(RED, shown(50, 50));

		click(R.id.undoButtonId);
		assertEquals(BLUE, shown(50, 50));
		click(R.id.effect_dashboardDoneId);
		Bitmap base = BitmapFactory.decodeFile(PhotoContext.getContext().getOriginalImagePath());
		assertEquals(100, base.getWidth());
		assertEquals(BLUE, base.getPixel(50, 50));
		assertEquals(RED, base.getPixel(50, 150));
	}

	@Test
	public void cropShowsTheCropUndoBringsThePictureBackDoneKeepsIt() throws Exception {
		Bitmap green = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		green.eraseColor(Color.GREEN);
		String cropped = save(green, "cropped.png");
		pick(1, 2);
		Intent crop = started();
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		answer(crop, new Intent().putExtra("path", cropped));
		assertEquals(80, main.mainView.origWidth);
		assertEquals(Color.GREEN, shown(40, 30));
		click(R.id.effect_dashboardUndolId);
		assertEquals(200, main.mainView.origWidth);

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
		width.setText("50");
		assertEquals("25", height.getText().toString());
		dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(200, main.mainView.origWidth);

		pick(1, 3);
		width = (EditText) dialog().findViewById(R.id.resize_pic_width);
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
		chooseMode(1);
		// the threshold on the colour sum is 30720 / strength: 242 at the middle, 120 at the top
		assertEquals(Color.WHITE, shown(50, 50));
		assertEquals(Color.BLACK, shown(150, 50));
		((SeekBar) main.findViewById(R.id.seekId)).setProgress(255);
		assertEquals(Color.WHITE, shown(150, 50));
		click(R.id.effect_dashboardDoneId);
		Bitmap saved = shared();
		assertEquals(Color.WHITE, saved.getPixel(50, 50));
		assertEquals(Color.WHITE, saved.getPixel(150, 50));
	}

	@Test
	public void colourEffectsChangeTheWholeImageAndUndoTakesThemOff() throws Exception {
		int[] withDialog = { Effects.HUE, Effects.INVERT, Effects.SATURATION, Effects.BRIGHTNESS, Effects.CONTRAST, Effects.SEPIA };
		int[] direct = { Effects.COLORIZE, Effects.PROTANOMALY, Effects.TRITANOPIA, Effects.DEUTERANOPIA };
		for (int i = 0; i < withDialog.length + direct.length; i++) {
			if (i < withDialog.length) {
				pick(2, withDialog[i]);
				chooseMode(1);
			} else
				pick(2, direct[i - withDialog.length]);
			SeekBar seek = (SeekBar) main.findViewById(R.id.seekId);
			seek.setProgress(seek.getMax());
			assertNotEquals("effect " + i, RED, shown(50, 50));
			click(R.id.effect_dashboardUndolId);
			assertEquals("effect " + i, RED, shown(50, 50));
		}
	}

	@Test
	public void pixelEffectRunsOnTheWholeImageBehindTheWorkingDialog() throws Exception {
		pick(2, Effects.NEGATIVE);
		chooseMode(1);
		ProgressDialog working = main.progressDialog;
		waitWorking();
		assertFalse(working.isShowing());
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
		waitWorking();
		stroke(40, 50, 60, 50);
		stroke(140, 50, 160, 50);
		assertEquals(Color.rgb(35, 195, 195), shown(50, 50));
		assertEquals(Color.rgb(225, 225, 95), shown(150, 50));
		assertEquals(RED, shown(50, 90));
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
		assertEquals(0, crop.getIntExtra("outputX", -1));
		answer(crop, new Intent().putExtra("path", PhotoContext.getContext().getOriginalImagePath()));
		Bitmap strips = main.mainView.origBitmap;
		assertEquals(200, strips.getWidth());
		assertNotEquals(strips.getPixel(10, 50), strips.getPixel(60, 50));
		assertNotEquals(strips.getPixel(10, 50), strips.getPixel(110, 50));
		click(R.id.effect_dashboardUndolId);

		pick(2, Effects.POP_ART_3);
		assertNotEquals(main.mainView.origBitmap.getPixel(25, 25), main.mainView.origBitmap.getPixel(125, 25));
		click(R.id.effect_dashboardDoneId);
		assertEquals(main.mainView.origBitmap.getPixel(125, 75), shared().getPixel(125, 75));
	}
}
