/*
 * A holder for the collage screen's picture state, read and written only through getters and
 * setters. The working path and the source path start null, the rotation and the border width
 * start at 0, and the border colour starts white. Values are stored as given, without checks.
 */
package com.taldetor.android.photo.collage;

import android.graphics.Color;

/**
 * The picture being edited on the collage screen: the working file, the untouched source that
 * every crop starts from, its rotation and its border.
 */
public class CollageImage {
	private String path = null;
	private String origPath = null;
	private int degree = 0;
	/**
	 * Starts at the border seek bar's first position.
	 */
	private int borderWidth = 0;
	private int borderColor = Color.WHITE;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getOrigPath() {
		return origPath;
	}

	public void setOrigPath(String origPath) {
		this.origPath = origPath;
	}

	public int getDegree() {
		return degree;
	}

	public void setDegree(int degree) {
		this.degree = degree;
	}

	public int getBorderWidth() {
		return borderWidth;
	}

	public void setBorderWidth(int borderWidth) {
		this.borderWidth = borderWidth;
	}

	public int getBorderColor() {
		return borderColor;
	}

	public void setBorderColor(int borderColor) {
		this.borderColor = borderColor;
	}
}
