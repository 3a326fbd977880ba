/*
 * Checks shared helpers against real files, bitmaps and a local HTTP server. It covers the URL
 * signer, scaled and rotated bitmap loading, writing and finding files under the app's storage
 * folders, fetching over HTTP, and looking up a string resource by name. External storage is
 * marked mounted before each test, because the file helpers write under it.
 */
package com.taldetor.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.taldetor.android.R;
import com.taldetor.android.SinContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
	/**
	 * The Robolectric application, used for resources and as the Context the helpers take.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void mountSdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void signatureIsStableDistinctAndFileNameSafe() {
		// A query with & and / checks that the same URL always gives the same signature and that
		// those characters do not appear in it.
		String a = SinContext.getContext().getSigner().getSignature("http://images.example/a.jpg?x=1&y=/2");
		assertEquals(a, SinContext.getContext().getSigner().getSignature("http://images.example/a.jpg?x=1&y=/2"));
		assertNotEquals(a, SinContext.getContext().getSigner().getSignature("http://images.example/b.jpg"));
		// Exactly 32 lowercase hex characters, so any URL maps to a plain file name.
		assertTrue(a.matches("[0-9a-f]{32}"));
	}

	@Test
	public void scaledDecodeFitsBoundsAndKeepsAspect() throws Exception {
		Bitmap src = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		src.eraseColor(Color.RED);
		File f = new File(Environment.getExternalStorageDirectory(), "src.png");
		FileOutputStream os = new FileOutputStream(f);
		src.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		// Fitting 400x200 into a 100x100 box, width is the limiting side at a quarter, giving
		// 100x50.
		Bitmap b = PhotoUtils.getScaledBitmapFromRealPath(f.getPath(), 100, 100, 0);
		assertEquals(100, b.getWidth());
		assertEquals(50, b.getHeight());
		// A 90-degree turn swaps the sides, so the fitted result is 50x100.
		Bitmap turned = PhotoUtils.getScaledBitmapFromRealPath(f.getPath(), 100, 100, 90);
		assertEquals(50, turned.getWidth());
		assertEquals(100, turned.getHeight());
		// A box larger than the image leaves it at 400 wide; it is never scaled up.
		Bitmap small = PhotoUtils.getScaledBitmapFromRealPath(f.getPath(), 1000, 1000, 0);
		assertEquals(400, small.getWidth());
	}

	@Test
	public void rotationByNegativeAndPositiveQuarterTurns() {
		Bitmap src = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
		src.setPixel(0, 0, Color.RED);
		src.setPixel(1, 0, Color.BLUE);
		// Turning the 2x1 red-blue strip clockwise gives a 1x2 column with red on top; -90 puts
		// blue on top.
		Bitmap cw = PhotoUtils.getRotatedBitmap(src, 90);
		assertEquals(1, cw.getWidth());
		assertEquals(Color.RED, cw.getPixel(0, 0));
		assertEquals(Color.BLUE, cw.getPixel(0, 1));
		Bitmap ccw = PhotoUtils.getRotatedBitmap(src, -90);
		assertEquals(Color.BLUE, ccw.getPixel(0, 0));
		assertEquals(Color.RED, ccw.getPixel(0, 1));
		// -360 is a whole turn, and the result must equal the source.
		assertEquals(src, PhotoUtils.getRotatedBitmap(src, -360));
	}

	@Test
	public void filesAreWrittenAndFoundUnderTheNamedFolders() throws Exception {
		String imageDir = app.getString(R.string.image_dir);
		String cacheDir = app.getString(R.string.cache_dir);
		// With a folder name, the file goes to image_dir/cacheDir under external storage.
		File f = PhotoUtils.writeSdCard(app, cacheDir, "a.png", new ByteArrayInputStream(new byte[] { 1, 2, 3 }), false);
		assertEquals(new File(Environment.getExternalStorageDirectory(), imageDir + "/" + cacheDir + "/a.png"), f);
		assertEquals(f, FileUtils.getFileFromSdCard(imageDir + "/" + cacheDir, "a.png"));
		assertEquals(3, f.length());
		// A null folder writes straight into image_dir.
		File root = PhotoUtils.writeSdCard(app, null, "b.png", new ByteArrayInputStream(new byte[] { 1 }), true);
		assertEquals(new File(Environment.getExternalStorageDirectory(), imageDir), root.getParentFile());

		Bitmap bmp = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
		// recent_1 has no extension, and the returned path ends with it unchanged.
		File saved = PhotoUtils.saveBitmapToSdCard(app.getString(R.string.resent_dir), "recent_1", bmp, app,
				Bitmap.CompressFormat.PNG, false);
		assertTrue(saved.getPath().endsWith(imageDir + "/" + app.getString(R.string.resent_dir) + "/recent_1"));
		// Clearing the cache folder removes a.png but leaves the file saved in the recent folder.
		PhotoUtils.clearDir(app, imageDir + "/" + cacheDir);
		assertTrue(!f.exists() && saved.exists());
	}

	@Test
	public void fetchReadsFromAServerAndFailsOnAnError() throws Exception {
		// Port 0 lets the system choose a free port, which is read back through getAddress below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				byte[] body = "{\"ok\":1}".getBytes("UTF-8");
				// Only /a.json gets 200; other paths get 404 with the same body, so fetch must
				// fail on the status, not on an empty response.
				ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/a.json") ? 200 : 404, body.length);
				OutputStream os = ex.getResponseBody();
				os.write(body);
				os.close();
			}
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			InputStream is = NetUtils.fetch(base + "/a.json");
			byte[] got = new byte[8];
			// The body is 8 bytes sent in one write, so one read is expected to return all of it.
			assertEquals(8, is.read(got));
			assertArrayEquals("{\"ok\":1}".getBytes("UTF-8"), got);
			is.close();
			try {
				NetUtils.fetch(base + "/missing");
				// fail() throws an AssertionError, which the catch below does not take, so the
				// test passes only if fetch throws an IOException for the 404.
				fail();
			} catch (IOException expected) {
			}
		} finally {
			// Stopped with no delay in finally, so the server is shut down even when an assertion
			// fails.
			server.stop(0);
		}
	}

	@Test
	public void resManagerFindsAStringByName() {
		assertEquals(R.string.app_name_short, ResManager.getResStringId(app, "app_name_short"));
		// An unknown name gives 0 rather than throwing.
		assertEquals(0, ResManager.getResStringId(app, "no_such_string"));
	}
}
