/*
 * Drives the photo editor activity under Robolectric and checks what each top-menu action, the
 * options menu and the Back dialog start, and which image they carry. Each test uses
 * EditorTestBase helpers in the same order: finish an edit, click a control, read the next started
 * intent, then answer it as the started screen would. assertRotated is the shared check that a
 * written copy holds the edited picture, so share, send, wallpaper, the SD-card save and the
 * drawing hand-off are all compared against one expected result. ShadowEnvironment toggles
 * external storage to reach the paths where no copy can be written.
 */
package com.taldetor.android.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.ViewFlipper;

import com.taldetor.android.PhotoContext;
import com.taldetor.android.R;
import com.taldetor.android.photo.dialog.AddTextDialogActivity;
import com.taldetor.android.photo.dialog.CancelDialogActivity;
import com.taldetor.android.photo.effects.Effects;
import com.taldetor.android.photo.textart.SelectTextArtActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;

/** The editor's menus, its Back dialog, the hand-off to the drawing app and the camera start's text. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityMenusTest extends EditorTestBase {

	/**
	 * Compares only the target class name, so activities outside this package can be named by
	 * string. An intent with no component fails here with a NullPointerException rather than an
	 * assertion message.
	 */
	static void assertStarts(String className, Intent intent) {
		assertEquals(className, intent.getComponent().getClassName());
	}

	/**
	 * Reads the image straight from the URI's path, so it only suits file URIs. decodeFile gives
	 * null for a missing or non-image file, and assertRotated then fails on the null.
	 */
	static Bitmap decode(Uri uri) {
		return BitmapFactory.decodeFile(uri.getPath());
	}

	/** The rotated picture: red on top, blue below. */
	static void assertRotated(Bitmap b) {
		// The source picture is 200x100, red in the left half and blue in the right, as the revert
		// and camera tests show. A quarter turn makes it 100x200, so (50,50) falls in the red half
		// and (50,150) in the blue.
		assertEquals(100, b.getWidth());
		assertEquals(RED, b.getPixel(50, 50));
		assertEquals(BLUE, b.getPixel(50, 150));
	}

	@Test
	public void topMenuAppearsAfterAFinishedEditAndShareOpensTheShareScreenWithTheSavedCopy() throws Exception {
		ViewFlipper top = (ViewFlipper) main.findViewById(R.id.topMenuFlipper);
		// Child 0 is the menu shown before any edit is kept. A cancelled effect must leave it
		// there, and only a finished edit switches the flipper to child 1.
		assertEquals(0, top.getDisplayedChild());
		pick(2, Effects.INVERT);
		chooseMode(1);
		click(R.id.effect_dashboardCancelId);
		assertEquals(0, top.getDisplayedChild());
		finishedEdit();
		assertEquals(1, top.getDisplayedChild());

		click(R.id.menu_item_share);
		// Share must pass a copy written into the cache subfolder with the file prefix, and
		// decoding that copy must give the edited picture.
		Intent share = started();
		assertStarts("com.taldetor.android.ui.share.SaveExportActivity", share);
		assertEquals("Photoid", share.getStringExtra("subFolderName"));
		assertTrue(share.getData().getPath().contains("/Photoid/cache/Photoid_"));
		assertRotated(decode(share.getData()));
	}

	@Test
	public void shareAndSendCloseTheirWaitWhenNoCopyCanBeMade() throws Exception {
		finishedEdit();
		// With storage removed no copy can be written. waitWorking follows each click so the shown
		// wait is over before the next attempt.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		click(R.id.menu_item_share);
		waitWorking();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// a file where the copies' folder goes
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Photoid/cache").createNewFile());
		// Storage is back, but a plain file now sits where the cache folder must be created, so
		// both share and send fail a second way.
		click(R.id.menu_item_share);
		waitWorking();
		click(R.id.menu_item_send);
		waitWorking();
		// None of the failed attempts may have started the share screen or the email chooser.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void sendStartsAnEmailWithTheSavedImage() throws Exception {
		finishedEdit();
		click(R.id.menu_item_send);
		// Send starts a chooser, so the real send intent is the one parcelled in its EXTRA_INTENT.
		Intent send = (Intent) started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("message/rfc822", send.getType());
		assertRotated(decode((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)));
	}

	@Test
	public void wallpaperIsSetAfterItsConfirm() throws Exception {
		finishedEdit();
		click(R.id.menu_item_wallpaper);
		// Only the positive button of the confirm sets the wallpaper. idle lets the pending
		// main-thread work finish before the shadow WallpaperManager is read.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertRotated(shadowOf(WallpaperManager.getInstance(ctx)).getBitmap(WallpaperManager.FLAG_SYSTEM));
	}

	@Test
	public void cleanRevertsToTheFirstImageAfterItsConfirm() throws Exception {
		finishedEdit();
		click(R.id.menu_item_clean);
		// Before the confirm the view still holds the rotated picture, 100 wide. Afterwards the
		// original 200-wide one returns, red at the left and blue at the right.
		assertEquals(100, main.mainView.origWidth);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(200, main.mainView.origWidth);
		assertEquals(RED, shown(50, 50));
		assertEquals(BLUE, shown(150, 50));
	}

	/** Back, and the Back dialog answers the given button. */
	Intent back(String button) throws Exception {
		// Back must be consumed and must open the cancel dialog as its own activity instead of
		// finishing. The button extra in the dialog's result picks the action, and whatever the
		// editor starts in answer is returned to the caller.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		Intent dialog = started();
		assertStarts(CancelDialogActivity.class.getName(), dialog);
		assertFalse(main.isFinishing());
		answer(dialog, new Intent().putExtra("button", button));
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void backLeavesOrSavesToTheSdCardAndCloses() throws Exception {
		// The ok button leaves without saving and finishes at once.
		back("button_ok");
		assertTrue(main.isFinishing());

		// Each further Back case needs a fresh editor, opened again from the album.
		closeEditor();
		open("album");
		finishedEdit();
		back("button_saveSD");
		assertTrue(main.isFinishing());
		// The save is still running after finish has begun, so the wait comes before the folder is
		// listed.
		waitWorking();
		File saved = null;
		// The saved name is a prefix, digits and .png, and the last match found is the one
		// checked. With no match, saved stays null and saved.getPath() throws.
		for (File f : new File(Environment.getExternalStorageDirectory(), "Photoid").listFiles())
			if (f.getName().matches("Photoid\\d+\\.png"))
				saved = f;
		assertRotated(BitmapFactory.decodeFile(saved.getPath()));
	}

	@Test
	public void backUploadsToFacebookOrPostsToTheWallThenCloses() throws Exception {
		finishedEdit();
		// The upload answer starts the upload screen with the path of a written copy. The editor
		// finishes only once that screen returns its result.
		Intent upload = back("button_uploadFB");
		assertStarts("com.taldetor.facebook.upload.UploadToFacebookActivity", upload);
		assertRotated(BitmapFactory.decodeFile(upload.getStringExtra("path")));
		assertFalse(main.isFinishing());
		answer(upload, new Intent());
		assertTrue(main.isFinishing());

		closeEditor();
		open("album");
		// With no edit made, the wall post gets the recent image path held by the shared
		// PhotoContext.
		Intent wall = back("button_postFB");
		assertStarts("com.taldetor.facebook.WallPostActivity", wall);
		assertEquals(PhotoContext.getContext().getRecentImagePath(), wall.getStringExtra("path"));
		answer(wall, new Intent());
		assertTrue(main.isFinishing());
	}

	@Test
	public void optionsMenuLikesRatesPostsAndShares() throws Exception {
		// RoboMenu lets onCreateOptionsMenu fill a real menu without an action bar. Items are
		// picked by position: 0 shares, 1 posts, 2 opens the like page and 3 opens the store
		// listing, so reordering the menu breaks this test.
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertEquals(4, menu.size());
		main.onOptionsItemSelected(menu.getItem(2));
		assertEquals(Uri.parse("http://site.example/android/photo/photoid/fblike.html"), started().getData());
		main.onOptionsItemSelected(menu.getItem(3));
		// The store link is built from this app's own package name.
		assertEquals(Uri.parse("market://details?id=" + ctx.getPackageName()), started().getData());
		main.onOptionsItemSelected(menu.getItem(1));
		assertStarts("com.taldetor.facebook.WallPostActivity", started());
		main.onOptionsItemSelected(menu.getItem(0));
		assertStarts("com.taldetor.android.ui.share.SaveExportActivity", started());
	}

	@Test
	public void anDrawingOffersTheInstallOrGetsTheSavedImage() throws Exception {
		// Text art is placed first so the test can prove that offering the install, when the
		// drawing app is absent, keeps the placed text on screen.
		menu(2, R.id.dashboardItemId);
		answer(started(), new Intent().putExtra("text", "HELLO WORLD").putExtra("styleIndex", 0));
		click(R.id.dashboardDoneId);
		Bitmap withText = screen();
		pick(2, Effects.ANDRAWING);
		assertTrue(dialog().isShowing());
		assertEquals("Install Free", dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		dialog().dismiss();
		assertTrue("the placed text still shows", withText.sameAs(screen()));

		// Registers the drawing app's package and a launcher activity with the shadow package
		// manager so the editor finds it installed. After another finished edit, the same pick
		// must start ACTION_EDIT on that component with a file URI of the edited picture.
		String pkg = "com.taldetor.android.andrawing";
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		shadowOf(ctx.getPackageManager()).installPackage(info);
		ComponentName drawing = new ComponentName(pkg, pkg + ".Draw");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(drawing);
		shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(drawing, launcher);
		finishedEdit();
		pick(2, Effects.ANDRAWING);
		Intent edit = started();
		assertEquals(drawing, edit.getComponent());
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertRotated(decode(edit.getData()));
	}

	@Test
	public void cameraStartAddsTheLocationOrTimeTextAsATextArt() throws Exception {
		// A camera start first asks what text to add. Answering location_text opens the text-art
		// list, which must know it came from the dialog and which type was chosen.
		closeEditor();
		open("camera");
		Intent ask = started();
		assertStarts(AddTextDialogActivity.class.getName(), ask);
		answer(ask, new Intent().putExtra("type", "location_text"));
		Intent texts = started();
		assertStarts(SelectTextArtActivity.class.getName(), texts);
		assertTrue(texts.getBooleanExtra("fromDialog", false));
		assertEquals("location_text", texts.getStringExtra("type"));
		answer(texts, new Intent().putExtra("text", "At the lake").putExtra("styleIndex", 0));
		assertTrue(MainActivity.isTextModeActive);
		click(R.id.dashboardDoneId);
		Bitmap saved = shared();
		// The placed text is detected by counting pixels of the shared image that differ from the
		// plain split (red where x < 100, blue elsewhere). More than 100 changed pixels out of
		// 20000 shows the text was drawn.
		int changed = 0;
		for (int x = 0; x < 200; x++)
			for (int y = 0; y < 100; y++)
				if (saved.getPixel(x, y) != (x < 100 ? RED : BLUE))
					changed++;
		assertTrue(changed > 100);
	}
}
