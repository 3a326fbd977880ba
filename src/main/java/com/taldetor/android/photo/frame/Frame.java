/*
 * Shared frame size limits and the path of the last fetched frame.
 */
package com.taldetor.android.photo.frame;

public class Frame {
	public static final int FRAME_MAX_WIDTH = 450;
	public static final int FRAME_MAX_HEIGHT = 600;
	
	public static String downloadedFramePath = null;
}
