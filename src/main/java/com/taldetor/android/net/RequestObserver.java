/*
 * A callback pair for an asynchronous JSON request: one method for the answer on success, the
 * other for the error together with its exception.
 */
package com.taldetor.android.net;

import org.json.JSONObject;

/** Receives the answer of an asynchronous JSON request. */
public interface RequestObserver {
	void onSuccess(JSONObject json);

	void onError(JSONObject json, Exception e);
}
