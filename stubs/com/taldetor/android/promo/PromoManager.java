package com.taldetor.android.promo;

import android.app.Activity;

/** Stand-in for the promo server's client: there is no server to ask, so no promo list is ever valid. */
public class PromoManager {
	private static final PromoManager context = new PromoManager();

	public static PromoManager getContext() {
		return context;
	}

	public void getPromoApps(Activity a, String appType, String configVersion, String appNameShort) {
	}

	public boolean isJSONValid() {
		return false;
	}
}
