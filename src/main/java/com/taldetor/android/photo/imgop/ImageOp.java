/*
 * Declares native image filters, loading the library when the class is first used and calling init
 * before any filter can run. Several filters come as both an int-array and a Buffer version, with
 * width and height given in pixels. ImageOpRunnable treats a call given a single buffer as
 * in-place and passes that buffer on as the result, while calls given src and dst hand dst on
 * instead.
 */
package com.taldetor.android.photo.imgop;

import java.nio.Buffer;

/**
 * This is Java interface to C image transformation functions
 */

public final class ImageOp {
	
    static{
        // load and initialize native image processing library
    	try{
    		// If the system loader can't find the library, the fixed path under the app's data
    		// directory is tried; a failure there is not caught, so the class fails to load.
    		System.loadLibrary("imageop");
    	}
    	catch(UnsatisfiedLinkError e){
    		System.load("/data/data/com.taldetor.android.photo.photoid/lib/libimageop.so");
    	}
        // Called only after a load has succeeded, since a native method can't be linked before its
        // library is loaded.
        init();
    }
    
    // initialization function
    public static native void init();
    
    // pixelize filter (out-of-place) mode
    public native static void pixelize2(Buffer src, Buffer dst, int width, int height, int size);
    
    // pixelize a cropped part of the source image
    public native static void pixelize3(Buffer src, Buffer dst, 
    		int width, int height, int px, int py, int pw, int ph);
    
    // blur filter (out-of-place) mode
    public native static void blurFilter2(Buffer src, Buffer dst, int w, int h, int radius);
    
    /**
     * Takes the same parameters as pixelize3.
     */
    public native static void blurFilter3(Buffer src, Buffer dst, 
    		int width, int height, int px, int py, int pw, int ph);
    
    // matte filter
    public native static void matteFilter(int[] src, int[] dst, int w, int h, float efc);
    
    // meltFilter
    public native static void meltFilter(Buffer imagePixels, int width, int height);
    
    // reliefMapFilter
    public native static void reliefMapFilter(int[] imagePixels, int width, int height);
    
    /**
     * Single-buffer form of reliefMapFilter; ImageOpRunnable passes srcPixels on as its result.
     */
    public native static void reliefMapFilter2(Buffer imagePixels, int width, int height);
    
    // 2-D gamma correction
    public native static void gammaCorrection(Buffer imagePixels, int width, int height, float gamma);
    
    // negative filter
    public native static void negativeFilter(int[] imagePixels, int width, int height);
    
    /**
     * Single-buffer form of negativeFilter; ImageOpRunnable likewise hands srcPixels to the
     * callback.
     */
    public native static void negativeFilter2(Buffer imagePixels, int width, int height);
    
    // caricature filter
    public native static void caricature(int[] src, int[] dst, int w, int h, int cx, int cy, int ra);
    
    // caricature filter (out-of-place) mode
    public native static void caricature2(Buffer src, Buffer dst, int w, int h, int cx, int cy, int ra);
    
    // fishEye filter
    public native static void fishEye(Buffer src, Buffer dst, int w, int h, int cx, int cy, int ra);
    
    // fishEye filter (out-of-place) mode
    public native static void fishEye2(Buffer src, Buffer dst, int w, int h, int ra, int cx, int cy);
    
    // shearFilter
    public native static void shearFilter(int[] src, int[] dst, int w, int h);
    
    /**
     * Buffer form of shearFilter, called by ImageOpRunnable with separate source and destination
     * buffers.
     */
    public native static void shearFilter2(Buffer src, Buffer dst, int w, int h);
    
    // shrink
    public native static void shrink(int[] src, int[] dst, int w, int h, float ratio);
    
    // swirled filter
    public native static void swirled(int[] src, int[] dst, int w, int h, int cx, int cy, int ra, float angle);
    
    // swirled filter (out-of-place) mode
    public native static void swirled2(Buffer src, Buffer dst, int w, int h, int cx, int cy, int ra, float angle);
    
    // cylinderMirror
    public native static void cylinderMirror(int[] src, int[] dst, int w, int h);
    
    /**
     * Buffer form of cylinderMirror, called out-of-place by ImageOpRunnable.
     */
    public native static void cylinderMirror2(Buffer src, Buffer dst, int w, int h);
    
    // bathroom
    public native static void bathroom1(int[] imagePixels, int width, int height);
    
    /**
     * Single-buffer form of bathroom1; ImageOpRunnable passes srcPixels on as its result.
     */
    public native static void bathroom12(Buffer imagePixels, int width, int height);
    
    public native static void bathroom2(int[] src, int[] dst, int w, int h);
    
    /**
     * Buffer form of bathroom2, called out-of-place by ImageOpRunnable.
     */
    public native static void bathroom22(Buffer src, Buffer dst, int w, int h);
    
    // oilFilter
    public native static void oilFilter(int[] src, int[] dst, int w, int h);
    
    /**
     * Buffer form of oilFilter, called out-of-place by ImageOpRunnable.
     */
    public native static void oilFilter2(Buffer src, Buffer dst, int w, int h);
    
    // solarization
    public native static void solarizationFilter(Buffer src, Buffer dst, int w, int h);
    
    // Color to gray scale filter
    public native static void grayscale(Buffer src, Buffer dst, int w, int h);
    
    /**
     * Adds integer per-channel weights to the grayscale parameter list.
     */
    public native static void grayscale2(Buffer src, Buffer dst, int w, int h, 
    		int weightR, int weightG, int weightB);
    
    // Universal convolution filter
    public native static void convolution2(Buffer src, Buffer dst, int w, int h,
    		int[] filterMatrix, int koef, int bias);
    
    /**
     * Adds kernel width, kernel height and an edge mode to convolution2, which takes no kernel
     * size.
     */
    public native static void convolution3(Buffer src, Buffer dst, int w, int h,
    		int[] filterMatrix, int koef, int bias, int matrixWidth, int matrixHeight,
    		int edgeMode);
}
