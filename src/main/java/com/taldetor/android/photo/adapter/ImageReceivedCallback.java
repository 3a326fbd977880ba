/*
 * A single-method callback that hands over a displayer for each downloaded grid image.
 */
package com.taldetor.android.photo.adapter;

/**
 * Receives each downloaded grid image. It is called on the downloading thread, so the displayer
 * must be run on the UI thread.
 */
public interface ImageReceivedCallback {
	public void onImageReceived(ImageDisplayer displayer);
}
