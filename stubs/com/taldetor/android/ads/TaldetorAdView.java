package com.taldetor.android.ads;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

/** Stand-in for the ad network's banner view: an empty view that shows no ads. */
public class TaldetorAdView extends View {

	public TaldetorAdView(Context ctx) {
		super(ctx);
	}

	public void setConfiguration(JSONObject conf) {
	}
}
