package com.taldetor.facebook;

/** Stand-in for the Facebook session callbacks: told whether a logged-in session exists. */
public interface FacebookSessionListener {

	void onSessionValid();

	void onSessionInvalid();
}
