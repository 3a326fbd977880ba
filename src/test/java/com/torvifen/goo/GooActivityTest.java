/*
 * Robolectric tests that run the Goo screen end to end. A blue 300 x 200 PNG is written to
 * external storage as the recent image, and start() launches GooActivity through the shared
 * controller. showSurface() then fakes the window's surface callbacks so the GL thread loads the
 * image and fills the renderer's 21 x 21 x 3 float mesh. The tests touch, tilt, click or change
 * preferences and check the mesh, the toasts, the result code and the PhotoContext paths. Every
 * test must leave controller set, because leave() pauses, stops and destroys it. The effect-32
 * test also drives MainActivity so that Goo's result goes back to the editor.
 */
package com.torvifen.goo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;

import com.galvonor.rat.R;
import com.taldetor.android.PhotoContext;
import com.taldetor.android.photo.DownloadHostRule;
import com.taldetor.android.photo.MainActivity;
import com.taldetor.android.photo.TaldetorInstallAlertActivity;
import com.taldetor.android.photo.effects.Effects;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.FloatBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/** The Goo screen as the editor opens it (effect 32) on its saved image, a 300 x 200 picture. */
@RunWith(RobolectricTestRunner.class)
public class GooActivityTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Set by start() or directly by a test; leave() tears it down after every test, so each test
	 * must assign it.
	 */
	private ActivityController<GooActivity> controller;
	private File image;

	@Before
	public void saveTheEditorsImage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Bitmap bmp = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		// The solid blue lets the editor test tell the original canvas (Color.BLUE at 150, 100)
		// apart from Goo's result.
		bmp.eraseColor(Color.BLUE);
		image = new File(Environment.getExternalStorageDirectory(), "recent_edit.png");
		FileOutputStream os = new FileOutputStream(image);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		// The Goo screen opens on the recent image path; the original path starts null so tests
		// can assert that a cancelled or failed screen never set it.
		PhotoContext.getContext().setRecentImagePath(image.getPath());
		PhotoContext.getContext().setOriginalImagePath(null);
	}

	@After
	public void leave() throws Exception {
		// Stops the effect and GL threads before the next test uses the native mesh.
		controller.pause().stop().destroy();
		// A short pause after destroy gives those threads time to end before the next test starts.
		Thread.sleep(100);
	}

	@Test
	public void opensOnTheSavedImageAndCancelChangesNothing() throws Exception {
		GooActivity goo = start();
		// Before showSurface the image has not loaded, so Cancel only shows the wait toast and the
		// screen stays open.
		goo.findViewById(R.id.dashboardCancelId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Still Working. Please wait...", ShadowToast.getTextOfLatestToast());
		assertFalse(goo.isFinishing());

		GooView view = showSurface(goo);
		// The mesh spans the image's aspect on the screen, centred: full width, 200/300 of it high.
		DisplayMetrics m = ctx.getResources().getDisplayMetrics();
		// Mesh coordinates run from 0 to 1 over the screen. On a 480 x 800 display, for example,
		// the image is 480 wide and 200 * 480 / 300 = 320 high, which is 0.4 of the height, so it
		// starts at (1 - 0.4) / 2 = 0.3 and ends at 0.7.
		float bottom = (1 - (200f * m.widthPixels / 300) / m.heightPixels) / 2;
		FloatBuffer mesh = view.renderer.vertexBuff;
		// Floats 0 and 1 are the x and y of the first vertex, the bottom-left corner; 21 * 21 * 3
		// - 3 = 1320 and 1321 are those of the last, top-right vertex.
		assertEquals(0f, mesh.get(0), 1e-5);
		assertEquals(bottom, mesh.get(1), 1e-5);
		assertEquals(1f, mesh.get(21 * 21 * 3 - 3), 1e-5);
		assertEquals(1 - bottom, mesh.get(21 * 21 * 3 - 2), 1e-5);

		// Once the image has loaded, Cancel finishes with RESULT_CANCELED, sets no original path
		// and creates no Photoid/recent folder.
		clickWhenLoaded(goo, R.id.dashboardCancelId);
		assertTrue(goo.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(goo).getResultCode());
		assertNull(PhotoContext.getContext().getOriginalImagePath());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "Photoid/recent").exists());
	}

	@Test
	public void aDragMovesNearbyVerticesRelaxesAndUndoRebuildsTheMeshFlat() throws Exception {
		GooActivity goo = start();
		GooView view = showSurface(goo);
		// Vertex (10, 10) of the row-major 21 x 21 grid, 3 floats each: 3 * (10 + 210) = 660 is
		// its x and 661 its y, the mesh centre.
		int centre = 3 * (10 + 21 * 10);
		// Kept to show that the corner, far outside the drag's radius, does not move at all.
		float cornerY = view.renderer.vertexBuff.get(1);

		// A drag from the view's centre to 5% of its width to the right; with the mesh spanning
		// the full width this asks for 0.05, but the centre moves only 0.02.
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_MOVE, x + view.getWidth() * 0.05f, y);
		touch(view, MotionEvent.ACTION_UP, x + view.getWidth() * 0.05f, y);
		// The physics steps stop once a step moves less than the threshold; the drag stays.
		long end = System.currentTimeMillis() + 5000;
		// Waits up to 5 s for the physics flag to clear, then pauses briefly before reading the
		// mesh.
		while (view.needRefreshPhysics && System.currentTimeMillis() < end)
			Thread.sleep(20);
		Thread.sleep(100);
		assertFalse(view.needRefreshPhysics);
		assertEquals(0.52f, view.renderer.vertexBuff.get(centre), 3e-4); // DISP_LIMIT 0.02
		assertEquals(0.5f, view.renderer.vertexBuff.get(centre + 1), 1e-5);
		assertEquals(0f, view.renderer.vertexBuff.get(0), 0f);
		assertEquals(cornerY, view.renderer.vertexBuff.get(1), 0f);

		// After Undo the mesh again has 21 x 21 x 3 floats, with the centre back at 0.5 in both x
		// and y.
		clickWhenLoaded(goo, R.id.dashboardUndolId);
		waitForMesh(view, 21 * 21 * 3);
		assertEquals(0.5f, view.renderer.vertexBuff.get(centre), 1e-5);
		assertEquals(0.5f, view.renderer.vertexBuff.get(centre + 1), 1e-5);
	}

	@Test
	public void withAnAccelerometerATiltPullsTheMeshThatWayUntilPaused() throws Exception {
		// The accelerometer must be registered before start() so the screen finds one and
		// AccelerometerManager starts listening.
		SensorManager sensors = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		GooView view = showSurface(start());
		assertTrue(AccelerometerManager.isListening());

		int centre = 3 * (10 + 21 * 10);
		// Gravity lies partly along x (3) and not at all along y, so the centre vertex must drift
		// right past 0.51 within 5 s while its y stays 0.5.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 3, 0, 9.5f }).build());
		long end = System.currentTimeMillis() + 5000;
		while (view.renderer.vertexBuff.get(centre) < 0.51f && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue(view.renderer.vertexBuff.get(centre) >= 0.51f);
		assertEquals(0.5f, view.renderer.vertexBuff.get(centre + 1), 1e-5);

		// Pausing must unregister the listener, leaving the sensor manager with none.
		controller.pause();
		assertFalse(AccelerometerManager.isListening());
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	@Test
	public void preferencesOpenFromTheMenuStoreAValueAndGooViewReadsItOnResume() throws Exception {
		GooActivity goo = start();
		GooView view = showSurface(goo);
		Menu menu = new RoboMenu(goo); // as the window asks for it on the menu key
		assertTrue(goo.onCreateOptionsMenu(menu));
		((RoboMenuItem) menu.getItem(0)).click();
		// Clicking the first menu item started PreferencesActivity; Goo is then paused and
		// stopped, as when another screen covers it.
		Intent intent = shadowOf(goo).getNextStartedActivity();
		assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());
		controller.pause().stop();

		PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
		EditTextPreference width = (EditTextPreference) prefs.findPreference("pref_width");
		ListAdapter rows = prefs.getPreferenceScreen().getRootAdapter();
		// Finds the pref_width row in the screen's root adapter and clicks it by position, which
		// opens its edit dialog as a tap would.
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) == width)
				prefs.getPreferenceScreen().onItemClick(null, null, i, 0);
		// Typing 30 and pressing OK stores the string "30" in the default shared preferences once
		// the main looper has run.
		width.getEditText().setText("30");
		((AlertDialog) width.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("30", PreferenceManager.getDefaultSharedPreferences(ctx).getString("pref_width", null));

		// Restarting and resuming makes GooView read the width again. 30 columns give 31 x 21
		// vertices, or 31 * 21 * 3 = 1953 floats, and vertex (15, 10) at 3 * (15 + 310) = 975 is
		// the new centre, still at x 0.5.
		controller.restart().start().resume();
		assertEquals(30, view.WIDTH);
		waitForMesh(view, 31 * 21 * 3);
		assertEquals(0.5f, view.renderer.vertexBuff.get(3 * (15 + 31 * 10)), 1e-5);
	}

	@Test
	public void effect32InTheEditorOpensTheBuyPromptOrGooWhoseResultBecomesTheEditorsImage() throws Exception {
		PhotoContext.getContext().setOriginalImagePath(image.getPath());
		ActivityController<MainActivity> editor = Robolectric.buildActivity(MainActivity.class,
				new Intent(ctx, MainActivity.class).putExtra("type", "album")).setup();
		MainActivity main = editor.get();
		// Without the pro package installed, choosing effect 32 leads to the install prompt
		// instead of Goo.
		assertEquals(TaldetorInstallAlertActivity.class.getName(), pickGoo(main).getComponent().getClassName());

		// Once a package named com.taldetor.android.photo.photoidpro is installed, the same choice
		// starts GooActivity.
		PackageInfo info = new PackageInfo();
		info.packageName = "com.taldetor.android.photo.photoidpro";
		shadowOf(ctx.getPackageManager()).installPackage(info);
		Intent goo = pickGoo(main);
		assertEquals(GooActivity.class.getName(), goo.getComponent().getClassName());
		// The canvas was saved for the Goo screen to load.
		String saved = PhotoContext.getContext().getRecentImagePath();
		assertEquals(Color.BLUE, BitmapFactory.decodeFile(saved).getPixel(150, 100));
		// A cancelled Goo result leaves the editor's original path and its blue canvas as they
		// were.
		shadowOf(main).receiveResult(goo, Activity.RESULT_CANCELED, null);
		assertEquals(image.getPath(), PhotoContext.getContext().getOriginalImagePath());
		assertEquals(Color.BLUE, main.mainView.origBitmap.getPixel(150, 100));

		// A second pick, this time run to Done; the loop idles the main looper so the screen's
		// posted work can finish it, for at most 10 s.
		goo = pickGoo(main);
		controller = Robolectric.buildActivity(GooActivity.class, goo).setup();
		GooActivity screen = controller.get();
		showSurface(screen);
		clickWhenLoaded(screen, R.id.dashboardDoneId);
		long end = System.currentTimeMillis() + 10000;
		while (!screen.isFinishing() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Hands Goo's result code and intent to the editor, as the system would deliver them.
		shadowOf(main).receiveResult(goo, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		// One tile of the undeformed mesh, what the stand-in read back (0), saved: the new canvas.
		assertTrue(new File(PhotoContext.getContext().getOriginalImagePath()).getParent().endsWith("Photoid/recent"));
		// The result keeps the image's 300 x 200 size.
		assertEquals(300, main.mainView.origBitmap.getWidth());
		assertEquals(200, main.mainView.origBitmap.getHeight());
		assertEquals(0, main.mainView.origBitmap.getPixel(150, 100));
		editor.pause().stop().destroy();
	}

	@Test
	public void aResultThatCannotBeSavedIsToldAndNotReturnedAsDone() throws Exception {
		// A file stands where the results folder goes, so the result cannot be written.
		File folder = new File(Environment.getExternalStorageDirectory(), "Photoid");
		// mkdirs makes Photoid, and the plain file named recent then blocks the results folder.
		folder.mkdirs();
		new File(folder, "recent").createNewFile();
		GooActivity goo = start();
		showSurface(goo);
		clickWhenLoaded(goo, R.id.dashboardDoneId);
		// The screen still closes, with the cannot-save toast, RESULT_CANCELED and no original
		// path.
		waitUntilFinishing(goo);
		assertTrue(goo.isFinishing());
		assertEquals(ctx.getString(R.string.msg_error_cannot_save_file), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(goo).getResultCode());
		assertNull(PhotoContext.getContext().getOriginalImagePath());
	}

	@Test
	public void anImageThatLoadsAtNoSizeClosesTheScreenAfterTheSmallestTry() throws Exception {
		// A path where no file was written, so every load gets nothing.
		PhotoContext.getContext().setRecentImagePath(new File(image.getParent(), "gone.png").getPath());
		GooActivity goo = start();
		showSurface(goo);
		waitUntilFinishing(goo);
		// 1024, 824, 624, 424 and the floor 240 are tried, then the screen gives up.
		assertTrue(goo.isFinishing());
		assertEquals("Failed loading image", ShadowToast.getTextOfLatestToast());
		// The test counts five toasts, one for each size tried.
		assertEquals(5, ShadowToast.shownToastCount());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(goo).getResultCode());
	}

	/** Opens the effects list from the menu the editor shows, and the list answers Stretch (32). */
	private Intent pickGoo(MainActivity main) {
		// Uses the dashboard effects button when it is shown; otherwise it taps the bottom gallery
		// at position 7 through DownloadHostRule.tap.
		View effects = main.findViewById(com.taldetor.android.R.id.dashboardEffectId);
		if (effects.isShown())
			effects.performClick();
		else
			DownloadHostRule.tap((Gallery) main.findViewById(com.taldetor.android.R.id.bottomMenuGalleryId), 7);
		// The list the editor started is answered with type 2 and Effects.GOO; after the looper
		// runs, the next started activity is what the editor opened for that choice.
		Intent list = shadowOf(main).getNextStartedActivity();
		shadowOf(main).receiveResult(list, Activity.RESULT_OK, new Intent().putExtra("type", 2).putExtra("selectedEffect", Effects.GOO));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(main).getNextStartedActivity();
	}

	/** As the editor starts it: startActivityForResult(new Intent(this, GooActivity.class), 18). */
	private GooActivity start() {
		Intent intent = new Intent(ctx, GooActivity.class);
		controller = Robolectric.buildActivity(GooActivity.class, intent).setup();
		// Runs the work that setup posted to the main looper before the screen is handed back.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/** The window system gives the view its surface; the GL thread then loads the image. */
	private GooView showSurface(GooActivity goo) throws InterruptedException {
		GooView view = (GooView) ((RelativeLayout) goo.findViewById(R.id.gooCont)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		// Robolectric gives no real surface, so each callback gets surfaceCreated and then a
		// surfaceChanged at the view's size; the helper returns only once the 21 x 21 mesh exists.
		for (SurfaceHolder.Callback c : holder.getCallbacks())
			c.surfaceCreated(holder);
		holder.emitSurfaceChanged(PixelFormat.RGB_565, view.getWidth(), view.getHeight());
		waitForMesh(view, 21 * 21 * 3);
		return view;
	}

	private void waitForMesh(GooView view, int floats) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// Needs both the renderer's init and a mesh of the expected float count; fails after 10 s.
		while (!(view.renderer.waitForInit() && view.renderer.vertexBuff.capacity() == floats)) {
			if (System.currentTimeMillis() > end)
				fail("no mesh of " + floats + " floats");
			Thread.sleep(20);
		}
	}

	private void waitUntilFinishing(Activity a) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		// Idles the main looper every 20 ms so finishing work posted there runs; it gives up after
		// 20 s without failing and leaves the check to the caller.
		while (!a.isFinishing() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Clicks until the screen stops answering "Still Working" (the image has loaded). */
	private void clickWhenLoaded(Activity a, int id) throws InterruptedException {
		// A click that adds no new toast counts as handled; 200 tries 50 ms apart allow about 10 s
		// before the test fails.
		for (int i = 0; i < 200; i++) {
			int toasts = ShadowToast.shownToastCount();
			a.findViewById(id).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			if (ShadowToast.shownToastCount() == toasts)
				return;
			Thread.sleep(50);
		}
		fail("still working");
	}

	private void touch(GooView view, int action, float x, float y) {
		// Down time and event time are 0 with no meta state; the event is recycled once
		// dispatched.
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}
}
