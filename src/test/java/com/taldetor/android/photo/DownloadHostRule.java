/*
 * A JUnit rule and helpers for Robolectric tests of the photo editor. before mounts external
 * storage, makes a first native pixel copy on the main thread and starts DownloadHost; after stops
 * it. waitUntil polls a condition while draining the main looper. HeldHost is a local HTTP server
 * that holds each reply until it is released. tap drives an AdapterView the way a finger would.
 */
package com.taldetor.android.photo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.taldetor.android.stub.DownloadHost;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Runs each test with the stand-in download host answering and the SD card mounted, and waits for
 * the pickers' worker threads.
 */
public class DownloadHostRule extends ExternalResource {

	@Override
	protected void before() throws Throwable {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Robolectric's native graphics looks up its NIO classes once, on first use; from a picker's
		// worker thread that lookup may fail and abort the JVM, so it is made here, on the main one.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocateDirect(4));
		DownloadHost.start();
	}

	@Override
	protected void after() {
		DownloadHost.stop();
	}

	/** Runs the main looper until done is true; fails after 10 s. */
	public static void waitUntil(Callable<Boolean> done) throws Exception {
		// The deadline is wall-clock time, so time spent in idle and in done counts against it.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// Draining the main looper first lets callbacks that worker threads posted run before
			// done is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			// Each round sleeps 20 ms, so the 10 s allow at most 500 checks.
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** A slow host at 127.0.0.1: it answers with the file once released, or after 5 s. */
	public static class HeldHost {
		/**
		 * Counted down once by release; every request waits on it.
		 */
		private final CountDownLatch release = new CountDownLatch(1);
		private final HttpServer server;
		public final String url;
		public volatile boolean answered;

		public HeldHost(final File file) throws IOException {
			// Port 0 lets the system choose a free port, which is read back for url; a backlog of
			// 0 takes the system default.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", new HttpHandler() {
				public void handle(HttpExchange exchange) throws IOException {
					try {
						// The wait ends after 5 s even without release, so a test that never
						// releases still gets a reply; an interrupt is ignored the same way.
						release.await(5, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
					}
					// Set only after the wait ends, so false means the reply has not started.
					answered = true;
					byte[] body = Files.readAllBytes(file.toPath());
					exchange.sendResponseHeaders(200, body.length);
					exchange.getResponseBody().write(body);
					exchange.close();
				}
			});
			server.start();
			url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + file.getName();
		}

		public void release() {
			release.countDown();
		}

		public void stop() {
			// A delay of 0 closes the server at once, without waiting for exchanges in progress.
			server.stop(0);
		}
	}

	/**
	 * Taps the item at position as the user does, on its view in the list or grid: a list or grid
	 * gets a touch on the screen where the item shows, so one with no height takes none.
	 */
	public static void tap(AdapterView<?> view, int position) {
		// Drains pending layout first, so the first and last visible positions are current.
		shadowOf(Looper.getMainLooper()).idle();
		// Scrolls only when the item lies past the last shown position; an item above the first
		// shown one is not scrolled to.
		if (position > view.getLastVisiblePosition()) {
			view.setSelection(position);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The child index is counted from the first visible position: for example, position 5 with
		// position 3 first shown is child 2.
		View item = view.getChildAt(position - view.getFirstVisiblePosition());
		if (item == null) {
			fail("item " + position + " is not shown");
		}
		// An AbsListView gets a real down and up at the item's centre through the root view, so
		// its own touch handling makes the choice. Other AdapterViews, such as a Gallery, get
		// performItemClick directly.
		if (view instanceof AbsListView) {
			int[] at = new int[2];
			item.getLocationInWindow(at);
			float x = at[0] + item.getWidth() / 2f, y = at[1] + item.getHeight() / 2f;
			long t = SystemClock.uptimeMillis();
			view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
			// Moves the main looper's clock on by 1 s, so click callbacks the list posted with a
			// delay run.
			shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		} else {
			view.performItemClick(item, position, view.getItemIdAtPosition(position));
		}
	}
}
