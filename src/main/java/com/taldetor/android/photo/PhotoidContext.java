/*
 * Holds app-wide settings: fixed image sizes, two memory-mode codes, two page URLs, and mutable
 * static state (scale factor, memory type, path) that any class can read or change.
 */
package com.taldetor.android.photo;

public class PhotoidContext {
    public static final int LANDSCAPE_IMAGE_WIDTH = 600;
    public static final int LANDSCAPE_IMAGE_HEIGHT = 430;
    public static final int COLLAGE_IMAGE_WIDTH = 300;
    public static final int COLLAGE_IMAGE_HEIGHT = 215;
    public static final int NORMAL_MEMORY = 1;
    public static final int LOW_MEMORY = 2;
    public static final float LOW_MEMORY_SCALE_FACTOR = 1.3f;

    public static final String FACEBOOK_LIKE_PAGE_URL = "http://apps.example/android/photo/photoid/fblike.html";
    public static final String FACEBOOK_LIKE_BUTTON_URL = "http://apps.example/android/photo/photoid/fblike_button.html";
    
    public static float scaleFactor = 1.0f;
    /**
     * ImageAdapter.downloadImage reads this, and when it equals LOW_MEMORY it decodes bitmaps at
     * half width and half height.
     */
    public static int memoryType = NORMAL_MEMORY;
    public static String originalPath = null;
}
