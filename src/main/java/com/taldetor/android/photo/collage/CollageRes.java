/*
 * Static resources for collage cropping: a download folder name, a background count, and eight
 * crop shapes with their icons.
 */
package com.taldetor.android.photo.collage;

import com.taldetor.android.R;

public class CollageRes {

	public static String DOWNLOAD_PATH = "photoid_collage_bg/";
	
	public static int BG_COUNT = 35;
	
	/**
	 * Parallel to shape_icon: index i of each array refers to the same shape.
	 */
	public static int[] shape = {
		R.raw.crop_shape_1, 
		R.raw.crop_shape_2, 
		R.raw.crop_shape_3, 
		R.raw.crop_shape_4, 
		R.raw.crop_shape_5, 
		R.raw.crop_shape_6, 
		R.raw.crop_shape_7, 
		R.raw.crop_shape_8
	};
	
	public static int[] shape_icon = {
		R.drawable.crop_shape_1, 
		R.drawable.crop_shape_2, 
		R.drawable.crop_shape_3, 
		R.drawable.crop_shape_4, 
		R.drawable.crop_shape_5, 
		R.drawable.crop_shape_6, 
		R.drawable.crop_shape_7, 
		R.drawable.crop_shape_8
	};
}
