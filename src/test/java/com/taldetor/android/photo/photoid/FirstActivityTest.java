/*
 * Exercises the start screen's jobs from launch through to the editor, as a user runs them: pick
 * from the gallery, take a camera shot, download a social photo, build a collage, buy, share an
 * image in, the visit prompts, back, crop and the crash report. Each test clicks, takes the intent
 * the screen starts through started(), answers it with receiveResult, and then builds MainActivity
 * from the next intent to check its canvas. launcher() writes visitsCount into the sinPref_photoid
 * preferences before each launch, which selects the visit-based prompts. Editors are collected so
 * @After can destroy them. Test pictures are red on the left and blue on the right, so the canvas
 * shows how they were turned or cropped.
 */
package com.taldetor.android.photo.photoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.taldetor.android.PhotoContext;
import com.taldetor.android.R;
import com.taldetor.android.SinContext;
import com.taldetor.android.activity.ExceptionReportActivity;
import com.taldetor.android.flickr.webview.FlickrOAuth;
import com.taldetor.android.photo.DownloadHostRule;
import com.taldetor.android.photo.MainActivity;
import com.taldetor.android.photo.TaldetorInstallAlertActivity;
import com.taldetor.android.photo.collage.SelectCollageBgActivity;
import com.taldetor.android.photo.crop.CropImage;
import com.taldetor.android.photo.dialog.AddTextDialogActivity;
import com.taldetor.android.photo.dialog.FacebookLoginDialogActivity;
import com.taldetor.android.photo.dialog.SocialDialogActivity;
import com.taldetor.android.photo.effects.SelectEffectActivity;
import com.taldetor.facebook.FacebookMainScreenActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The jobs of the start screen, run from the launcher as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class FirstActivityTest {
	@Rule
	public DownloadHostRule host = new DownloadHostRule();

	/**
	 * Every editor built in a test, in order, so each one can be taken down after the test.
	 */
	private final ArrayList<ActivityController<?>> editors = new ArrayList<ActivityController<?>>();

	@After
	public void closeEditors() {
		// the editor's own onDestroy resets its static state for the next start
		for (ActivityController<?> c : editors)
			c.pause().stop().destroy();
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The launcher started from the manifest's MAIN/LAUNCHER intent, after the given visits. */
	private static FirstActivity launch(int visitsBefore) {
		return start(FirstActivity.class, launcher(visitsBefore));
	}

	private static Intent launcher(int visitsBefore) {
		// commit() writes synchronously, so FirstActivity reads the new count when it is created.
		app().getSharedPreferences("sinPref_photoid", Context.MODE_PRIVATE).edit().putInt("visitsCount", visitsBefore).commit();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		// The launcher component is resolved from the manifest instead of being named, so the test
		// follows whatever the manifest declares.
		main.setComponent(app().getPackageManager().resolveActivity(main, 0).getComponentInfo().getComponentName());
		return main;
	}

	private static <T extends Activity> T start(Class<T> c, Intent intent) {
		T a = Robolectric.buildActivity(c, intent).setup().get();
		// Idling runs whatever the activity posted while starting, before any assertion.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private MainActivity editor(Intent intent) {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
		editors.add(c);
		shadowOf(Looper.getMainLooper()).idle();
		return c.get();
	}

	/** The next activity the given one starts, waiting for the threads and timers that start them. */
	private static Intent started(final Activity a) throws Exception {
		// A one-element array, because the anonymous Callable can only capture effectively final
		// locals.
		final Intent[] next = new Intent[1];
		DownloadHostRule.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Each read removes the intent, so the first non-null one is kept here and
				// returned.
				return (next[0] = shadowOf(a).getNextStartedActivity()) != null;
			}
		});
		return next[0];
	}

	/**
	 * The device's media store, which Robolectric lacks, as far as the camera hand-off asks it: for
	 * an app below API 30 the platform has the camera's file Uri scanned; here the scan answers it.
	 */
	public static class MediaStoreStandIn extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		/**
		 * Every method name gets the same answer: EXTRA_STREAM holding a file Uri for the path
		 * argument.
		 */
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static void assertStarts(Class<?> c, Intent intent) {
		assertEquals(c.getName(), intent.getComponent().getClassName());
	}

	/** A 200x100 JPEG, red on the left half and blue on the right, with the EXIF orientation. */
	private static File picture(String name, int exifOrientation) throws Exception {
		Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		// Columns 0-99 over all 100 rows are red, so the left half is red and the right half stays
		// blue.
		for (int x = 0; x < 100; x++)
			for (int y = 0; y < 100; y++)
				b.setPixel(x, y, Color.RED);
		File f = new File(Environment.getExternalStorageDirectory(), name);
		FileOutputStream os = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.JPEG, 95, os);
		os.close();
		ExifInterface exif = new ExifInterface(f.getPath());
		// The orientation tag is written into the finished JPEG; the pixels themselves are never
		// turned.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
		exif.saveAttributes();
		return f;
	}

	private static boolean reddish(int c) {
		// The thresholds leave room for JPEG colour drift at quality 95.
		return Color.red(c) > 200 && Color.blue(c) < 60;
	}

	@Test
	public void startScreenShowsItsButtons() {
		FirstActivity first = launch(0);
		for (int id : new int[] { R.id.chooseImageButtonId, R.id.getImageFromCameraButtonId, R.id.webButtonId,
				R.id.collageModeButtonId, R.id.photoid_buy_id })
			assertTrue(first.findViewById(id).isShown());
	}

	@Test
	public void galleryPictureOpensTheEditorTurnedByItsExif() throws Exception {
		// The same rotated JPEG is served through a content Uri here and then through a file Uri,
		// so both kinds of pick are covered.
		final byte[] turned = Files.readAllBytes(picture("turned.jpg", ExifInterface.ORIENTATION_ROTATE_90).toPath());
		Uri served = Uri.parse("content://media.example/images/7");
		shadowOf(app().getContentResolver()).registerInputStreamSupplier(served, new Supplier<InputStream>() {
			public InputStream get() {
				return new ByteArrayInputStream(turned);
			}
		});
		Uri file = Uri.fromFile(picture("file.jpg", ExifInterface.ORIENTATION_ROTATE_90));
		for (Uri picked : new Uri[] { served, file }) {
			FirstActivity first = launch(0);
			first.findViewById(R.id.chooseImageButtonId).performClick();
			Intent chooser = started(first);
			Intent get = (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
			// The chooser's result carries the picked Uri as its data.
			shadowOf(first).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));

			Intent edit = started(first);
			assertStarts(MainActivity.class, edit);
			assertEquals("album", edit.getStringExtra("type"));
			Bitmap canvas = editor(edit).mainView.origBitmap;
			assertEquals(100, canvas.getWidth());
			// ROTATE_90 turns 200x100 into 100x200, and the red left half becomes the top half:
			// (50,20) is red and (50,180) is blue.
			assertEquals(200, canvas.getHeight());
			assertTrue(reddish(canvas.getPixel(50, 20)));
			assertFalse(reddish(canvas.getPixel(50, 180)));
		}
	}

	@Test
	public void cameraShotOpensTheEditorAndThenTheAddTextDialog() throws Exception {
		// Registers MediaStoreStandIn under the media store authority for the camera hand-off.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		ActivityController<FirstActivity> controller = Robolectric.buildActivity(FirstActivity.class, launcher(0)).setup();
		FirstActivity first = controller.get();
		first.findViewById(R.id.getImageFromCameraButtonId).performClick();
		Intent capture = started(first);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = (Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// the system ends the start screen while the camera runs, and makes it anew for the result
		first = controller.recreate().get();
		// The shot is written to the camera's output path only after the screen is recreated, as
		// the camera would write it.
		picture("shot.jpg", ExifInterface.ORIENTATION_NORMAL).renameTo(new File(output.getPath()));
		// No data comes back, so the editor can only find the picture through the output path kept
		// across the recreation.
		shadowOf(first).receiveResult(capture, Activity.RESULT_OK, null);

		Intent edit = started(first);
		assertEquals("camera", edit.getStringExtra("type"));
		MainActivity main = editor(edit);
		// The original path equals the camera's output path, so that path survived the recreation.
		assertEquals(output.getPath(), PhotoContext.getContext().getOriginalImagePath());
		assertEquals(200, main.mainView.origWidth);
		// After a camera shot the editor goes on to the add-text dialog.
		assertStarts(AddTextDialogActivity.class, started(main));
	}

	@Test
	public void socialPhotoIsDownloadedNamedBySignatureAndEdited() throws Exception {
		int[] rows = { R.id.select_from_fb_album, R.id.select_from_flickr };
		Class<?>[] screens = { FacebookMainScreenActivity.class, FlickrOAuth.class };
		for (int i = 0; i < rows.length; i++) {
			FirstActivity first = launch(0);
			first.findViewById(R.id.webButtonId).performClick();
			Intent choose = started(first);
			SocialDialogActivity social = start(SocialDialogActivity.class, choose);
			social.findViewById(rows[i]).performClick();
			shadowOf(first).receiveResult(choose, shadowOf(social).getResultCode(), shadowOf(social).getResultIntent());

			Intent pick = started(first);
			assertStarts(screens[i], pick);
			Activity screen = start(screens[i].asSubclass(Activity.class), pick);
			// The screen's first view holds an EditText for the URL and, after it, the button that
			// submits it.
			LinearLayout form = (LinearLayout) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
			// The from query makes the two URLs differ, so each download gets its own file name.
			String url = "http://collage-assets.example/android/photo/photoid_collage_bg/collage_bg_1.jpg?from=" + i;
			((EditText) form.getChildAt(0)).setText(url);
			form.getChildAt(1).performClick();
			shadowOf(first).receiveResult(pick, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

			Intent edit = started(first);
			File downloaded = new File(Environment.getExternalStorageDirectory(), "Photoid/download/"
					+ SinContext.getContext().getSigner().getSignature(url));
			assertEquals(downloaded.getPath(), PhotoContext.getContext().getOriginalImagePath());
			// The served image is 300 pixels wide.
			assertEquals(300, editor(edit).mainView.origWidth);
		}

		// without a network the error dialog shows instead
		FirstActivity first = launch(0);
		// No active network from here on.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		first.findViewById(R.id.webButtonId).performClick();
		// The social choice is answered directly with socialType "fbPhotos", skipping the dialog
		// screen.
		shadowOf(first).receiveResult(started(first), Activity.RESULT_OK, new Intent().putExtra("socialType", "fbPhotos"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Nothing is started, only the dialog is shown.
		assertNull(shadowOf(first).getNextStartedActivity());
	}

	@Test
	public void collageBackgroundOpensTheEditorAndThenThePhotoSourceChooser() throws Exception {
		FirstActivity first = launch(0);
		first.findViewById(R.id.collageModeButtonId).performClick();
		Intent background = started(first);
		assertStarts(SelectCollageBgActivity.class, background);
		String path = picture("bg.jpg", ExifInterface.ORIENTATION_NORMAL).getPath();
		// The background screen returns the picture's path as the "path" extra.
		shadowOf(first).receiveResult(background, Activity.RESULT_OK, new Intent().putExtra("path", path));

		Intent edit = started(first);
		assertEquals("collage", edit.getStringExtra("type"));
		MainActivity main = editor(edit);
		assertEquals(200, main.mainView.origWidth);
		Intent chooser = started(main);
		assertStarts(SocialDialogActivity.class, chooser);
		// For a collage the editor asks for photos next, with the gallery offered.
		assertTrue(chooser.getBooleanExtra("showGallery", false));
	}

	@Test
	public void buyOpensTheInstallPrompt() throws Exception {
		FirstActivity first = launch(0);
		// The buy button starts the install prompt, whose buy button must be visible.
		first.findViewById(R.id.photoid_buy_id).performClick();
		Intent buy = started(first);
		assertStarts(TaldetorInstallAlertActivity.class, buy);
		assertTrue(start(TaldetorInstallAlertActivity.class, buy).findViewById(R.id.buyButtonId).isShown());
	}

	@Test
	public void sharedImageOpensTheEditorWithTheFullMenuUnlessItIsTheAppsOwn() throws Exception {
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/*");
		send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture("shared.jpg", ExifInterface.ORIENTATION_NORMAL)));
		FirstActivity first = start(FirstActivity.class, send);
		// A shared picture makes the start screen finish at once and hand the picture to the
		// editor.
		assertTrue(first.isFinishing());
		Intent edit = started(first);
		assertTrue((edit.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		MainActivity main = editor(edit);
		// Child 1 of the top-menu flipper is the full menu.
		assertEquals(1, ((ViewFlipper) main.findViewById(R.id.topMenuFlipper)).getDisplayedChild());
		assertEquals(200, main.mainView.origWidth);

		File own = new File(app().getApplicationInfo().dataDir, "own.jpg");
		// A picture inside the app's own data directory.
		picture("own.jpg", ExifInterface.ORIENTATION_NORMAL).renameTo(own);
		send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(own));
		first = start(FirstActivity.class, send);
		// For its own file the start screen neither finishes nor starts anything.
		assertFalse(first.isFinishing());
		assertNull(shadowOf(first).getNextStartedActivity());

		// extras with no picture, as a shortcut's: the start screen
		first = start(FirstActivity.class, new Intent(Intent.ACTION_MAIN).putExtra("shortcut", true));
		assertFalse(first.isFinishing());
		assertNull(shadowOf(first).getNextStartedActivity());
	}

	@Test
	public void visitCountChoosesTheLikePageOrTheRatePrompt() {
		String like = "http://likepage.example/android/photo/photoid/fblike_button.html";
		// Visit counts 3 and 12 before launch both open the like page.
		assertEquals(like, shadowOf(launch(3)).getNextStartedActivity().getDataString());
		assertEquals(like, shadowOf(launch(12)).getNextStartedActivity().getDataString());

		FirstActivity eighth = launch(7);
		assertNull(shadowOf(eighth).getNextStartedActivity());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The dialog shows on the eighth visit, and the launch raised the stored count by one,
		// from 7 to 8.
		assertEquals(8, app().getSharedPreferences("sinPref_photoid", Context.MODE_PRIVATE).getInt("visitsCount", 0));
	}

	@Test
	public void thirdVisitAsksToLogInToFacebookAndOkOpensIt() throws Exception {
		// Two visits before, so this launch is the third.
		FirstActivity first = launch(2);
		Intent login = started(first);
		assertStarts(FacebookLoginDialogActivity.class, login);
		FacebookLoginDialogActivity dialog = start(FacebookLoginDialogActivity.class, login);
		dialog.findViewById(R.id.button_okId).performClick();
		// The OK result from the login dialog makes the start screen open the Facebook screen.
		shadowOf(first).receiveResult(login, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		assertStarts(FacebookMainScreenActivity.class, started(first));
	}

	@Test
	public void backShowsTheExitDialogWhoseYesFinishes() {
		FirstActivity first = launch(0);
		// true means the back key was consumed; the screen only shows the dialog and does not
		// finish yet.
		assertTrue(first.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(exit.isShowing());
		assertFalse(first.isFinishing());
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click's effect is delivered through the main looper, so the screen is finishing only
		// after idling.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(first.isFinishing());
	}

	@Test
	public void cropFromTheToolsShowsTheCroppedPictureOnTheCanvas() throws Exception {
		String path = picture("crop.jpg", ExifInterface.ORIENTATION_NORMAL).getPath();
		// Sets the original path directly, as the start screen would before opening the editor.
		PhotoContext.getContext().setOriginalImagePath(path);
		MainActivity main = editor(new Intent(app(), MainActivity.class).putExtra("type", "album"));
		Gallery menu = (Gallery) main.findViewById(R.id.bottomMenuGalleryId);
		// Item 0 of the bottom menu opens the tools screen.
		menu.performItemClick(menu.getChildAt(0), 0, 0);
		Intent tools = started(main);
		assertStarts(SelectEffectActivity.class, tools);
		// Tool 2 of type 1 leads to the crop screen.
		shadowOf(main).receiveResult(tools, Activity.RESULT_OK, new Intent().putExtra("type", 1).putExtra("selectedTool", 2));

		Intent crop = started(main);
		CropImage cropper = start(CropImage.class, crop);
		cropper.findViewById(com.taldetor.android.photo.crop.R.id.sin_photo_crop_image_save).performClick();
		shadowOf(main).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		// the proposed rectangle: 4/5 of the picture, centred, so (20,10)-(180,90)
		Bitmap canvas = main.mainView.origBitmap;
		assertEquals(160, canvas.getWidth());
		assertEquals(80, canvas.getHeight());
		// Canvas (5,40) comes from picture (25,50), which is red, and (155,40) from (175,50),
		// which is blue.
		assertTrue(reddish(canvas.getPixel(5, 40)));
		assertFalse(reddish(canvas.getPixel(155, 40)));
	}

	@Test
	public void uncaughtExceptionOpensTheReportScreen() throws Exception {
		launch(0);
		Thread crash = new Thread() {
			public void run() {
				throw new IllegalStateException("crash on purpose");
			}
		};
		// Joining makes sure the handler has run before the check.
		crash.start();
		crash.join();
		// The report is started from the application, so it is read from the application's shadow,
		// not the activity's.
		Intent report = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertStarts(ExceptionReportActivity.class, report);
		assertTrue(report.getStringExtra("stackTrace").contains("crash on purpose"));
	}
}
