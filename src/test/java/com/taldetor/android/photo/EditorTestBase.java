/*
 * Base for Robolectric tests that drive the editor's MainActivity. Before each test it saves a 200
 * x 100 PNG to external storage, sets it as PhotoContext's original image and builds the activity
 * with type album; after each test the activity is torn down. The helpers act as a user. pick and
 * menu open tool and effect lists through the bottom Gallery, and started and answer catch the
 * screens the editor launches and return their results. screen, onScreen and shown map picture
 * pixels to canvas pixels through the fit scale.
 */
package com.taldetor.android.photo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import android.widget.Gallery;

import com.taldetor.android.PhotoContext;
import com.taldetor.android.R;
import com.taldetor.android.photo.view.MainView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The editor as the start screen opens it on a 200 x 100 picture, a red left half and a blue right
 * half of colour sums 340 and 220, and what its tests do as a user: pick from the lists, touch the
 * canvas, read what it shows.
 */
abstract class EditorTestBase {
	static final int RED = Color.rgb(220, 60, 60), BLUE = Color.rgb(30, 30, 160);
	static final Context ctx = RuntimeEnvironment.getApplication();
	ActivityController<MainActivity> controller;
	MainActivity main;

	@Before
	public void openEditor() throws Exception {
		// Storage must be mounted before save writes to external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		b.eraseColor(BLUE);
		// Paints x 0 to 99 red over the blue fill, so x 100 to 199 stays blue.
		for (int x = 0; x < 100; x++)
			for (int y = 0; y < 100; y++)
				b.setPixel(x, y, RED);
		// as the start screen hands a picked picture to the editor
		PhotoContext.getContext().setOriginalImagePath(save(b, "picture.png"));
		PhotoContext.getContext().setRecentImagePath(null);
		open("album");
	}

	/** The editor as the start screen starts it, with the start's type. */
	void open(String type) {
		// setup runs the activity through create, start, resume and visible, so its views exist
		// when the test begins.
		controller = Robolectric.buildActivity(MainActivity.class, new Intent(ctx, MainActivity.class).putExtra("type", type)).setup();
		main = controller.get();
		idle();
	}

	@After
	public void closeEditor() {
		// Runs pause, stop and destroy in lifecycle order after each test.
		controller.pause().stop().destroy();
	}

	static String save(Bitmap b, String name) throws Exception {
		// A file of the same name is overwritten; the returned path is what PhotoContext and the
		// intents carry.
		File f = new File(Environment.getExternalStorageDirectory(), name);
		FileOutputStream os = new FileOutputStream(f);
		// PNG is lossless, so the colours read back exactly; the quality of 100 has no effect for
		// PNG.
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
		// A one-slot array lets the anonymous Callable hand back the intent it found.
		final Intent[] next = new Intent[1];
		DownloadHostRule.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity removes what it returns, so each call to started uses up
				// one launch, in the order they were made.
				return (next[0] = shadowOf(main).getNextStartedActivity()) != null;
			}
		});
		return next[0];
	}

	/** The screen the editor started answers OK with the given data. */
	void answer(final Intent started, final Intent data) throws Exception {
		// A screen started on another thread (the editor's Timer) is logged for its result just after it shows as started.
		DownloadHostRule.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Until the launch is recorded for a result, receiveResult throws a
				// NullPointerException whose message starts with No intent matches; that case is
				// retried, and any other exception is rethrown.
				try {
					shadowOf(main).receiveResult(started, Activity.RESULT_OK, data);
					return true;
				} catch (NullPointerException e) {
					// String.valueOf turns a null message into text, so the check itself cannot
					// throw.
					if (!String.valueOf(e.getMessage()).startsWith("No intent matches"))
						throw e;
					return false;
				}
			}
		});
		// Drains the main looper, so the work that onActivityResult posted has run.
		idle();
	}

	/** Tools (type 1) or effects (type 2) from the bottom menu or the open dashboard; the list answers the choice. */
	void pick(int type, int choice) throws Exception {
		// Tools come from bottom menu cell 0 and effects from cell 7. In both cases the
		// dashboard's effect button reopens the list while the dashboard is showing.
		menu(type == 1 ? 0 : 7, R.id.dashboardEffectId);
		// The list's reply carries the type and either selectedTool or selectedEffect: for
		// example, pick(1, 1) sends type 1 with selectedTool 1.
		answer(started(), new Intent().putExtra("type", type).putExtra(type == 1 ? "selectedTool" : "selectedEffect", choice));
	}

	/** A bottom menu cell, or the open dashboard's button that reopens its list. */
	void menu(int position, int dashboardButton) {
		View list = main.findViewById(dashboardButton);
		if (list.isShown()) {
			list.performClick();
			return;
		}
		Gallery gallery = (Gallery) main.findViewById(R.id.bottomMenuGalleryId);
		// Selecting the cell first makes it a shown child before tap looks it up.
		gallery.setSelection(position);
		DownloadHostRule.tap(gallery, position);
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void chooseMode(int item) {
		// Clicks the item at that index in the latest dialog's list.
		shadowOf(dialog()).clickOnItem(item);
		idle();
	}

	/** What the editor's canvas shows, the size of the screen. */
	Bitmap screen() {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		// The bitmap is screen-sized, so coordinates from onScreen index it directly.
		Bitmap screen = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
		main.mainView.draw(new Canvas(screen));
		return screen;
	}

	/** The picture's screen scale, as the canvas fits it to the screen less 50 pixels. */
	float scale() {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		MainView v = main.mainView;
		// The picture gets the smaller of the width ratio and the height-minus-50 ratio: for
		// example, a 480 x 800 screen and a 200 x 100 picture give min(2.4, 7.5) = 2.4.
		return Math.min((float) dm.widthPixels / v.origWidth, (dm.heightPixels - 50f) / v.origHeight);
	}

	/** The screen point of a picture pixel. */
	float[] onScreen(float x, float y) {
		// left and top are the picture's origin on the screen: at scale 2.4, pixel (50, 50) sits
		// 120 pixels right of and below it.
		return new float[] { main.mainView.left + x * scale(), main.mainView.top + y * scale() };
	}

	/** What the canvas shows at a pixel of the picture. */
	int shown(float x, float y) {
		float[] p = onScreen(x, y);
		// The cast truncates, which reads the screen pixel that contains the point.
		return screen().getPixel((int) p[0], (int) p[1]);
	}

	void touch(int action, float[] p) {
		long now = SystemClock.uptimeMillis();
		// Every event uses the current time for both down time and event time; the view is given
		// only the action and the position.
		main.mainView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, p[0], p[1], 0));
		idle();
	}

	/** A stroke over the picture from one pixel to another. */
	void stroke(float x0, float y0, float x1, float y1) {
		// A single move straight to the end point, so the view sees one segment from start to end.
		touch(MotionEvent.ACTION_DOWN, onScreen(x0, y0));
		touch(MotionEvent.ACTION_MOVE, onScreen(x1, y1));
		touch(MotionEvent.ACTION_UP, onScreen(x1, y1));
	}

	/** Share from the top menu: the copy of the saved image that the share screen gets. */
	Bitmap shared() throws Exception {
		click(R.id.menu_item_share);
		// Sharing saves the image and starts the share screen with a file URI; decoding that URI's
		// path reads what was saved.
		return BitmapFactory.decodeFile(started().getData().getPath());
	}

	/** Rotates the picture a quarter turn clockwise and keeps it: a finished edit. */
	void finishedEdit() throws Exception {
		// Tool 1 with reduButtonId turns the picture, as the rotate test checks.
		pick(1, 1);
		click(R.id.reduButtonId);
		click(R.id.effect_dashboardDoneId);
	}

	void waitWorking() throws Exception {
		DownloadHostRule.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Done once the editor's progress dialog is hidden; like every waitUntil, it fails
				// after 10 s.
				return !main.progressDialog.isShowing();
			}
		});
	}
}
