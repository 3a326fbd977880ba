/*
 * Walks the random-friends screen from tapping a friend to editing that friend's photo. The album
 * screen's answer is a URL, which the screen downloads from a HeldHost that holds its reply until
 * release is called. This proves the screen stays open while the download waits. When the download
 * finishes, the screen starts MainActivity and finishes, and the original image path stored in
 * PhotoContext points at the downloaded 40x30 picture.
 */
package com.taldetor.android.photo.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.widget.GridView;

import com.taldetor.android.PhotoContext;
import com.taldetor.android.R;
import com.taldetor.android.photo.DownloadHostRule;
import com.taldetor.android.photo.MainActivity;
import com.taldetor.facebook.FacebookFriendsAlbumsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FacebookRandomFriendsDialogActivityTest {
	@Rule
	public DownloadHostRule hosts = new DownloadHostRule();

	@Test
	public void aFriendsPhotoIsDownloadedWhileTheScreenGoesOnThenEdited() throws Exception {
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.GREEN);
		File photo = new File(Environment.getExternalStorageDirectory(), "friend.png");
		FileOutputStream os = new FileOutputStream(photo);
		b.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		// The host serves this file but answers only after release(), so the test controls when
		// the download completes.
		DownloadHostRule.HeldHost host = new DownloadHostRule.HeldHost(photo);

		Intent friends = new Intent(RuntimeEnvironment.getApplication(), FacebookRandomFriendsDialogActivity.class)
				.putExtra("friendIds", new String[] { "7" }).putExtra("friendNames", new String[] { "Ann" })
				.putExtra("friendPictures", new String[] { "http://images.example/android/ann.png" });
		final Activity screen = Robolectric.buildActivity(FacebookRandomFriendsDialogActivity.class, friends).setup().get();
		DownloadHostRule.tap((GridView) screen.findViewById(R.id.fbFriendsGrid), 0);
		Intent albums = shadowOf(screen).getNextStartedActivity();
		// Tapping a friend opens that friend's albums, passing on the friend's id.
		assertEquals(FacebookFriendsAlbumsActivity.class.getName(), albums.getComponent().getClassName());
		assertEquals("7", albums.getStringExtra("fbFriendId"));

		shadowOf(screen).receiveResult(albums, Activity.RESULT_OK, new Intent().putExtra("path", host.url));
		// Right after the result is handed back, the host has not yet answered, so the screen did
		// not block on the download.
		assertFalse(host.answered);
		host.release();
		// After release the download finishes in the background; the test polls until the screen
		// finishes.
		DownloadHostRule.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return screen.isFinishing();
			}
		});
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// The 40 px width shows that the stored original path points at the downloaded photo.
		assertEquals(40, BitmapFactory.decodeFile(PhotoContext.getContext().getOriginalImagePath()).getWidth());
		// Stops the host once the test no longer needs it.
		host.stop();
	}
}
