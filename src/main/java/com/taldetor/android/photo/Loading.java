/*
 * Callback with one no-argument method, onComplete, for signalling that some work has finished.
 */
package com.taldetor.android.photo;

public interface Loading {
    public void onComplete();
}
