/*
 * Static helpers over android.util.Log. With two or more arguments the first is the tag and the
 * rest are joined into the message; with one or none the fixed LOGTAG is used, so L.d("x") logs
 * "x" under LOGTAG.
 */
package com.taldetor.android;

import android.util.Log;

/** Logging facade: the first argument is the tag when more than one is given. */
public class L {
	public static final String LOGTAG = "photoid";

	public static void d(Object... msgs) {
		Log.d(tag(msgs), text(msgs));
	}

	public static void i(Object... msgs) {
		Log.i(tag(msgs), text(msgs));
	}

	private static String tag(Object[] msgs) {
		return msgs.length > 1 ? String.valueOf(msgs[0]) : LOGTAG;
	}

	private static String text(Object[] msgs) {
		StringBuilder sb = new StringBuilder();
		// Starting at 1 skips the tag argument; with no arguments the message is an empty string.
		for (int i = msgs.length > 1 ? 1 : 0; i < msgs.length; i++)
			sb.append(msgs[i]);
		return sb.toString();
	}
}
