/*
 * Resolves a shared content Uri to a file path and checks whether packages are installed. It shows
 * toasts on the main thread, logs memory use and sends pictures with ACTION_SEND.
 */
package com.taldetor.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import com.taldetor.android.L;
import com.taldetor.android.R;

import java.io.File;
import java.io.InputStream;

/** Toasts, shared pictures and package checks. */
public class Utils {

	/** The file behind a content Uri: its _data column, else a copy of its stream in the download folder. */
	public static String getRealPathFromURI(Uri uri, Activity a) {
		Cursor cursor = null;
		try {
			// Only the _data column is requested. A null value, a missing column or a query error
			// falls through to the copy below, and finally closes the cursor even on the early
			// return.
			cursor = a.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				if (column >= 0 && cursor.getString(column) != null)
					return cursor.getString(column);
			}
		} catch (Exception e) {
			L.d(L.LOGTAG, "no _data for ", uri);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		try {
			InputStream is = a.getContentResolver().openInputStream(uri);
			// The copy is named shared_ plus the current millis with no extension, in download_dir
			// under image_dir; FileUtils closes the stream.
			File f = FileUtils.writeSdCard(a.getString(R.string.image_dir) + "/" + a.getString(R.string.download_dir),
					"shared_" + System.currentTimeMillis(), is);
			return f == null ? null : f.getPath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static boolean isAppInstalled(Context ctx, String packageName) {
		try {
			// Flags 0 request no extra info; only whether the lookup throws matters.
			ctx.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void showToastLong(Context ctx, String text) {
		toast(ctx, text, Toast.LENGTH_LONG);
	}

	public static void showToastLong(Context ctx, int resId) {
		toast(ctx, ctx.getString(resId), Toast.LENGTH_LONG);
	}

	public static void showToastShort(Context ctx, String text) {
		toast(ctx, text, Toast.LENGTH_SHORT);
	}

	public static void showToastShort(Context ctx, int resId) {
		toast(ctx, ctx.getString(resId), Toast.LENGTH_SHORT);
	}

	/** Toasts are shown on the main thread, whichever thread asks. */
	private static void toast(final Context ctx, final String text, final int duration) {
		// Posting to the main looper lets worker threads, such as NetUtils callbacks, show toasts;
		// the toast appears after this call returns.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(ctx, text, duration).show();
			}
		});
	}

	public static void dumpMemory() {
		Runtime r = Runtime.getRuntime();
		// Used memory is total minus free heap, in whole KB after integer division.
		L.d(L.LOGTAG, "memory: used ", (r.totalMemory() - r.freeMemory()) / 1024, " KB of ", r.maxMemory() / 1024, " KB");
	}

	/** Sends the picture with ACTION_SEND; type "email" addresses it as an e-mail. */
	public static void shareImage(Activity a, Uri uri, String type, String[] emails) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("email".equals(type) ? "message/rfc822" : "image/*");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.putExtra(Intent.EXTRA_SUBJECT, a.getString(R.string.app_name));
		intent.putExtra(Intent.EXTRA_TEXT, getEmailBody(a));
		// With emails null, no recipient is preset.
		if (emails != null)
			intent.putExtra(Intent.EXTRA_EMAIL, emails);
		a.startActivity(Intent.createChooser(intent, a.getString(R.string.menu_share)));
	}

	public static String getEmailBody(Context ctx) {
		return ctx.getString(R.string.msg_email_text);
	}
}
