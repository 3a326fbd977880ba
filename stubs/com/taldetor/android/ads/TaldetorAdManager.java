package com.taldetor.android.ads;

import android.app.Activity;

/** Stand-in for the ad network's session manager: nothing to start or stop. */
public class TaldetorAdManager {

	public static void onCreate(Activity a) {
	}

	public static void onStop(Activity a) {
	}
}
