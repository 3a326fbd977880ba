/*
 * Exposes the nested resource types of com.taldetor.android.photo.photoid.R as public static
 * fields of one class; none of them is assigned here.
 */
package com.taldetor.android;

public class S {

    public static com.taldetor.android.photo.photoid.R.id id;
    public static com.taldetor.android.photo.photoid.R.drawable drawable;
    public static com.taldetor.android.photo.photoid.R.layout layout;
    public static com.taldetor.android.photo.photoid.R.array array;
    public static com.taldetor.android.photo.photoid.R.attr attr;
    public static com.taldetor.android.photo.photoid.R.string string;

}
