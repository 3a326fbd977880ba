/*
 * Declares the three photo tool ids with titles and icons in parallel arrays, where each index
 * refers to the same tool.
 */
package com.taldetor.android.photo.tools;

import com.taldetor.android.R;

public class Tools 
{
	public final static int ROTATE = 1;
	public final static int CROP = 2;
	public final static int RESIZE = 3;
	
	public static int[] items = {ROTATE, CROP, RESIZE};
	public static String[] titles = {"Rotate", "Crop", "Resize"};
	public static int[] icons = {R.drawable.icon_rotate_normal, R.drawable.icon_crop_normal, R.drawable.icon_resize_normal};
	
}
