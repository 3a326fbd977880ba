/*
 * Posts the rate-this-app dialog through the given Handler, so a caller off the UI thread can pass
 * a handler bound to the main looper. The positive button opens the store page for the app's own
 * package, and the negative one only dismisses.
 */
package com.taldetor.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.taldetor.android.R;

/** The prompt that asks the user to rate the app in the store. */
public class DialogUtils {

	public static void showCommentThisAppDialog(final Activity a, Handler handler) {
		handler.post(new Runnable() {
			public void run() {
				new AlertDialog.Builder(a)
						.setMessage("Do you like this app? Please rate it.")
						.setPositiveButton(R.string.menu_comment, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// With no app handling market: links, ActivityNotFoundException is
								// caught and a toast is shown instead of a crash.
								try {
									a.startActivity(new Intent(Intent.ACTION_VIEW,
											Uri.parse("market://details?id=" + a.getPackageName())));
								} catch (ActivityNotFoundException e) {
									Utils.showToastShort(a, "No store is installed");
								}
							}
						})
						.setNegativeButton(R.string.sin_button_later, null)
						.show();
			}
		});
	}
}
