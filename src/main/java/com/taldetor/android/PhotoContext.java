/*
 * One eagerly created instance, shared without synchronization, holds the image being edited: the
 * path it was opened from, the path of the latest saved copy and its orientation in degrees. Paths
 * are null and the orientation is 0 until set, and the setters store values as given.
 */
package com.taldetor.android;

/** Holds the current image of the edit: its original path, the last saved path and its orientation. */
public class PhotoContext {
	private static final PhotoContext context = new PhotoContext();

	private String originalImagePath;
	private String recentImagePath;
	private int imageOrientation;

	public static PhotoContext getContext() {
		return context;
	}

	public String getOriginalImagePath() {
		return originalImagePath;
	}

	public void setOriginalImagePath(String path) {
		originalImagePath = path;
	}

	public String getRecentImagePath() {
		return recentImagePath;
	}

	public void setRecentImagePath(String path) {
		recentImagePath = path;
	}

	public int getImageOrientation() {
		return imageOrientation;
	}

	public void setImageOrientation(int degree) {
		imageOrientation = degree;
	}
}
