/*
 * Base activity for the start screen. onCreate keeps a reference to itself and a Handler for the
 * thread that creates it, and makes sure the SinContext singleton exists. Configuration changes
 * are answered with nothing, and a yes/no quit dialog closes the activity on yes.
 */
package com.taldetor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

import org.json.JSONObject;

/** Base of the start screen: its own handler, the configuration callback and the exit dialog. */
public class BaseActivity extends Activity implements SinContext.SinConfigurationListener {
	protected static final int DIALOG_EXIT = 103;

	protected Activity self;
	protected Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
		handler = new Handler();
		// This only makes sure the shared instance exists; the returned object is not kept.
		SinContext.getContext(this);
	}

	public void onSinConfigurationChange(JSONObject json) {
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Any other dialog id goes to the platform's default handling.
		if (id != DIALOG_EXIT)
			return super.onCreateDialog(id);
		return new AlertDialog.Builder(this)
				.setMessage(R.string.lbl_quit)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setNegativeButton(android.R.string.no, null)
				.create();
	}
}
