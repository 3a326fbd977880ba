/*
 * Callback that receives a finished Bitmap, as GooActivity does after a screenshot.
 */
package com.torvifen.goo;

import android.graphics.Bitmap;

public interface GooBitmapImportListner {
	public void onBitmapGenerated(final Bitmap bmp);
}
