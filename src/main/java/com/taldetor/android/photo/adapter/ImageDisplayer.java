/*
 * Runnable that, when run, clears the ImageView's bitmap and then shows the held bitmap as its
 * image, or as its background when isStrech is true.
 */
package com.taldetor.android.photo.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

public class ImageDisplayer implements Runnable {
    public ImageView view;
    public Bitmap bmp;
    private boolean isStrech = false;
    
    
    public ImageDisplayer( ImageView iv, Bitmap bitmap, boolean isStrech )
    {
        view = iv;
        bmp = bitmap;
        
        this.isStrech = isStrech;
    }
    public void run()
    {

        BitmapDrawable bmd = new BitmapDrawable( bmp );

        // Clearing the image removes the loading placeholder, which would otherwise cover a bitmap
        // set as background.
        view.setImageBitmap ( null );

        if ( !isStrech )
        view.setImageDrawable( bmd );
        else
            view.setBackgroundDrawable( bmd );
            
    }
}
