package com.taldetor.facebook;

import android.app.Activity;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook random-friends lookup: there is never a logged-in session here, so
 * getRandomFriends() tells its listener onSessionInvalid() and no response exists.
 */
public class FacebookGetRandomFriends {
	private FacebookSessionListener listener;

	public FacebookGetRandomFriends(Activity activity, String appId) {
	}

	public void setFacebookSessionListener(FacebookSessionListener listener) {
		this.listener = listener;
	}

	public void getRandomFriends() {
		listener.onSessionInvalid();
	}

	public JSONObject getRandomFriendsResponse() {
		return null;
	}
}
