/*
 * Compares the running SDK_INT with 4; at exactly 4 both methods return false.
 */
package com.taldetor.android.util;

import android.os.Build;

/** Checks of the platform's API level. */
public class ReflectionUtils {

	public static boolean isApiLessThan4() {
		return Build.VERSION.SDK_INT < 4;
	}

	public static boolean isApiMoreThan4() {
		return Build.VERSION.SDK_INT > 4;
	}
}
