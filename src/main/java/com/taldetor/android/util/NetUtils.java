/*
 * Checks connectivity and runs plain GET requests with HttpURLConnection. It either returns the
 * open body stream or, on a new thread, reads the body fully into a JSONObject for a
 * RequestObserver.
 */
package com.taldetor.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.taldetor.android.net.RequestObserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Network state and HTTP requests. */
public class NetUtils {

	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null manager, or a null info when no network is active, both read as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Opens a GET request to the URL; an answer other than 200 is an IOException. */
	public static InputStream fetch(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		// HttpURLConnection follows redirects only within one protocol, so an http-to-https hop
		// returns its 3xx code and ends in the IOException below.
		conn.setInstanceFollowRedirects(true);
		// getResponseCode performs the request, so the timeouts must be set before it.
		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			throw new IOException("HTTP " + code + " for " + url);
		}
		// The caller owns the returned stream and must close it.
		return conn.getInputStream();
	}

	/** Fetches the URL on a background thread and hands its JSON answer to the observer. */
	public static void getToJsonAsync(final String url, final RequestObserver observer) {
		// Callbacks run on this worker thread, not the UI thread. Any failure, including a body
		// that is not valid JSON, goes to onError with a null first argument.
		new Thread() {
			public void run() {
				try {
					InputStream is = fetch(url);
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					try {
						FileUtils.copy(is, os);
					} finally {
						is.close();
					}
					observer.onSuccess(new JSONObject(os.toString("UTF-8")));
				} catch (Exception e) {
					observer.onError(null, e);
				}
			}
		}.start();
	}

	public static void openUrl(Context ctx, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}
}
