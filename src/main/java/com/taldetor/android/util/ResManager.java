/*
 * Maps a string resource name to its id at run time; getIdentifier gives 0 when no such name
 * exists.
 */
package com.taldetor.android.util;

import android.content.Context;

/** Looks resources up by name. */
public class ResManager {

	public static int getResStringId(Context ctx, String name) {
		return ctx.getResources().getIdentifier(name, "string", ctx.getPackageName());
	}
}
