/*
 * A data holder for one grid item: a drawable resource id, an optional image URL and an optional
 * title, all set through setters without checks.
 */
package com.taldetor.android.photo.adapter;

/**
 * One grid item of ImageAdapter: a bundled resource, or an image URL to download, with an
 * optional title.
 */
public class Image {
	/**
	 * Stays 0 until set; it is the image shown when imageUrl is null.
	 */
	private int resId;
	/**
	 * Null means the bundled resource resId is shown and nothing is downloaded.
	 */
	private String imageUrl = null;
	/**
	 * Null means no caption.
	 */
	private String imageTitle = null;

	public int getResId() {
		return resId;
	}

	public void setResId(int resId) {
		this.resId = resId;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageTitle() {
		return imageTitle;
	}

	public void setImageTitle(String imageTitle) {
		this.imageTitle = imageTitle;
	}
}
