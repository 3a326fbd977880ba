/*
 * Receives an effect's finished pixel buffer together with its type.
 */
package com.taldetor.android.photo.imgop;

import java.nio.Buffer;

/**
 * FilterCallback for ImageOpRunnable
 */

public interface FilterCallback {
    
    public void update(int filterType, Buffer dstPixels); 
    
}
