/*
 * Keeps one lazily created instance holding a Signer, a list of configuration listeners and the
 * JSON configuration. The tracking methods are static and only write debug lines under the tag
 * "track" through L, so trackEvent("a", "b", "c") logs "event: a/b/c/1".
 */
package com.taldetor.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The app's context: the remote configuration (none here: there is no configuration server, so it
 * stays null), the signer of download URLs and analytics, which only logs.
 */
public class SinContext {
	public static String appsUrl = "http://apps.example/android/apps.html";

	private static SinContext context;

	private final Signer signer = new Signer();
	private final List<SinConfigurationListener> listeners = new ArrayList<SinConfigurationListener>();
	private JSONObject jsonConfig;

	public interface SinConfigurationListener {
		void onSinConfigurationChange(JSONObject json);
	}

	/**
	 * Synchronized so that two threads calling it first cannot create two instances.
	 */
	public static synchronized SinContext getContext() {
		if (context == null)
			context = new SinContext();
		return context;
	}

	/**
	 * Returns the same instance as getContext().
	 */
	public static SinContext getContext(Context ctx) {
		return getContext();
	}

	public JSONObject getJsonConfig() {
		return jsonConfig;
	}

	public void addListener(SinConfigurationListener listener) {
		listeners.add(listener);
	}

	public Signer getSigner() {
		return signer;
	}

	public static void trackPageView(String page) {
		L.d("track", "page view: ", page);
	}

	public static void trackEvent(String category, String action, String label) {
		// The three-argument form always reports a value of 1.
		trackEvent(category, action, label, 1);
	}

	public static void trackEvent(String category, String action, String label, int value) {
		L.d("track", "event: ", category, "/", action, "/", label, "/", value);
	}
}
