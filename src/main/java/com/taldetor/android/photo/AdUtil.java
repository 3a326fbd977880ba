/*
 * Passes a loaded configuration to a screen's ad view, and does nothing when either the
 * configuration or the view is null.
 */
package com.taldetor.android.photo;

import android.app.Activity;
import android.os.Handler;

import com.taldetor.android.ads.TaldetorAdView;

import org.json.JSONObject;

/** Hands the loaded configuration to the ad view of a screen. */
public class AdUtil {

	public static void onSinConfigurationChange(Activity a, JSONObject conf, TaldetorAdView adView, Handler handler) {
		if (conf != null && adView != null)
			adView.setConfiguration(conf);
	}
}
