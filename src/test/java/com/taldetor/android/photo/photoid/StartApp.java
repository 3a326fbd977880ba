/*
 * Boots the app in Robolectric and saves its first screen as a PNG. The package manager finds the
 * activity that answers a MAIN/LAUNCHER intent limited to this package. That class is then loaded
 * by name and driven through its lifecycle. The main looper is drained so posted work has run, and
 * the window's decor view is drawn into a bitmap.
 */
package com.taldetor.android.photo.photoid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.taldetor.android.stub.DownloadHost;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app: the stand-in download host, then the launcher activity from the manifest's
 * MAIN/LAUNCHER intent; what its window shows is saved as target/start-screen.png.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Started before the activity is built, so it is already running during the launcher's
		// setup.
		DownloadHost.start();
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// resolveActivity gives null when no activity in the manifest matches, and reading
		// activityInfo then fails with a NullPointerException rather than an assertion.
		ActivityInfo info = app.getPackageManager().resolveActivity(launch, 0).activityInfo;
		// Makes the intent explicit by naming the resolved class as its component.
		launch.setClassName(info.packageName, info.name);
		Activity launcher = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), launch).setup().get();
		// setup() has already run the lifecycle up to a visible, resumed activity; idling the main
		// looper then runs messages posted during it, so the drawing below includes that work.
		shadowOf(Looper.getMainLooper()).idle();

		View window = launcher.getWindow().getDecorView();
		// The decor view was laid out by setup(), so its size gives the bitmap size; a zero width
		// or height would make createBitmap throw.
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		File png = new File("target/start-screen.png");
		FileOutputStream os = new FileOutputStream(png);
		shot.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		System.out.println("The start screen (" + info.name + ") is in " + png.getAbsolutePath());
	}
}
