/*
 * Callbacks that a view uses to fetch its source bitmap and to report whether loading succeeded or
 * failed.
 */
package com.torvifen.goo;

import android.graphics.Bitmap;

public interface RequestBitmapCallback {

	public Bitmap requestBitmap();
	
	public void onBitmapLoaded();
	public void onBitmapLoadFailed();
	
}
