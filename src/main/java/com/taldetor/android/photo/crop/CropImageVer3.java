/*
 * The same crop screen on a different layout; only getLayoutId is replaced.
 */
package com.taldetor.android.photo.crop;

/**
 * The crop screen that takes CropImage's place below API level 4: the same screen on its own
 * layout.
 */
public class CropImageVer3 extends CropImage {

	@Override
	protected int getLayoutId() {
		return R.layout.sin_photo_crop_image_v3;
	}
}
