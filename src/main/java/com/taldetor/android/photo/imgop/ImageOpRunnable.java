/*
 * Runs native image effects on a background thread whose run never returns, so it must be started
 * on a thread of its own. Callers post a request with filter or convolution, which store its
 * fields under the object's monitor, set isTransform and notify. The worker copies the request
 * under the same monitor, runs the matching ImageOp call, and posts the type and result buffer to
 * the UI thread, where the FilterCallback receives them. A new request overwrites one still
 * waiting, so only the latest before the worker wakes runs.
 */
package com.taldetor.android.photo.imgop;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.nio.Buffer;

import com.taldetor.android.photo.effects.Effects;

/**
 * ImageOpRunnable executes image operations on a worker thread.
 */

public class ImageOpRunnable implements Runnable {
    
    /**
     * Cast to Activity to post each result, so it must be one and must be set before the first
     * pass ends.
     */
    public Context context;
    public int transformType;
    public Buffer srcPixels;
    /**
     * For in-place types the worker's copy of it is replaced by srcPixels, so the callback always
     * receives the buffer holding the result.
     */
    private Buffer dstPixels;
    public int srcWidth, srcHeight;
    
    /**
     * Set by each request and cleared by the worker's copy; pause waits only while it is false.
     */
    public boolean isTransform;
    
    // circular filter
    public int centerX, centerY, radius;
    /**
     * In radians; read only by SWIRLED.
     */
    public float angle;
    
    /**
     * Read only for CONVOLUTION; set by convolution.
     */
    int[] convolutionMatrix = null;
    int convolutionKoef, convolutionBias;
    
    private FilterCallback filterCallback;
    
    @Override
    public void run() {
        
        // The thread never leaves run; an interrupt in pause is printed and the loop carries on.
        while(true){
    
            if(isTransform){
                
                long bt = System.currentTimeMillis();
                
                // The request is copied with the monitor held, so a request posted mid-run changes
                // only the fields for the next pass, never this one or its callback.
                final int transformType;
                final Buffer srcPixels;
                Buffer dstPixels;
                final int srcWidth, srcHeight, centerX, centerY, radius;
                final float angle;
                final int[] convolutionMatrix;
                final int convolutionKoef, convolutionBias;
                synchronized (this) {
                    transformType = this.transformType;
                    srcPixels = this.srcPixels;
                    dstPixels = this.dstPixels;
                    srcWidth = this.srcWidth;
                    srcHeight = this.srcHeight;
                    centerX = this.centerX;
                    centerY = this.centerY;
                    radius = this.radius;
                    angle = this.angle;
                    convolutionMatrix = this.convolutionMatrix;
                    convolutionKoef = this.convolutionKoef;
                    convolutionBias = this.convolutionBias;
                    isTransform = false;
                }
                
                // A type with no case runs nothing, and the callback then gets dstPixels as it was
                // passed in.
                switch(transformType){
                case Effects.FISH_EYE:
                    ImageOp.fishEye(srcPixels, dstPixels, srcWidth, srcHeight, centerX, centerY, radius);
                    break;
                case Effects.CARICATURE:
                    ImageOp.caricature2(srcPixels, dstPixels, srcWidth, srcHeight, centerX, centerY, radius);
                    break;
                case Effects.CYLINDER_MIRROR:
                    ImageOp.cylinderMirror2(srcPixels, dstPixels, srcWidth, srcHeight);
                    break;
                case Effects.BATHROOM_1:
                    ImageOp.bathroom12(srcPixels, srcWidth, srcHeight);
                    dstPixels = srcPixels;
                    break;
                case Effects.BATHROOM_2:
                    ImageOp.bathroom22(srcPixels, dstPixels, srcWidth, srcHeight);
                    break;
                case Effects.BLUR:
                    ImageOp.blurFilter2(srcPixels, dstPixels, srcWidth, srcHeight, radius);
                    break;
                case Effects.NEGATIVE:
                    ImageOp.negativeFilter2(srcPixels, srcWidth, srcHeight);
                    dstPixels = srcPixels;
                    break;
                case Effects.RELIEF_MAP:
                    ImageOp.reliefMapFilter2(srcPixels, srcWidth, srcHeight);
                    dstPixels = srcPixels;
                    break;
                    
                case Effects.GRAYSCALE:
                    ImageOp.grayscale(srcPixels,dstPixels, srcWidth, srcHeight);
                    break;
                    
                case Effects.OIL:
                    ImageOp.oilFilter2(srcPixels, dstPixels, srcWidth, srcHeight);
                    break;
                    
                // Runs the same grayscale call as GRAYSCALE.
                case Effects.POP_COLOR:
                    ImageOp.grayscale(srcPixels,dstPixels, srcWidth, srcHeight);
                    break;
                    
                case Effects.SHEAR:
                    ImageOp.shearFilter2(srcPixels, dstPixels, srcWidth, srcHeight);
                    break;
                    
                case Effects.SWIRLED:
                    ImageOp.swirled2(srcPixels, dstPixels, srcWidth, srcHeight, centerX, centerY, radius, angle);
                    break;    
                    
                case Effects.MELT:
                    ImageOp.meltFilter(srcPixels, srcWidth, srcHeight);
                    dstPixels = srcPixels;
                    break;
                    
                case Effects.GAMMA_CORRECTION:
                    // Gamma is fixed at 0.5; no request field sets it.
                    ImageOp.gammaCorrection(srcPixels, srcWidth, srcHeight, 0.5f);
                    dstPixels = srcPixels;
                    break;
                    
                case Effects.PIXELIZE:
                    // radius is passed as the size argument.
                    ImageOp.pixelize2(srcPixels, dstPixels, srcWidth, srcHeight, radius);
                    break;
                case Effects.SOLARIZATION:
                    ImageOp.solarizationFilter(srcPixels, dstPixels, srcWidth, srcHeight);
                    break;
                case Effects.CONVOLUTION:
                    ImageOp.convolution2(srcPixels, dstPixels, srcWidth, srcHeight,
                            convolutionMatrix, convolutionKoef, convolutionBias);
                    break;
                }
                
                Log.d("+++++++++++++++++++++++++", "effect done in " + (System.currentTimeMillis() - bt) + " ms");  
                // A final copy, so the UI-thread Runnable can capture it.
                final Buffer result = dstPixels;
                
                ((Activity)context).runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        // This pass's type and result, whatever request came since.
                        if(filterCallback != null){
                            filterCallback.update(transformType, result);
                        }
                    }
                });
            }
            // Blocks until the next request, unless one came in during this pass.
            pause();
        }
        
    }
    
    /**
     * Holds the monitor while testing isTransform, and requests set it before notify under the
     * same monitor, so a wake-up cannot be lost between the test and wait. A spurious wake-up just
     * returns to the loop, which finds the flag false and pauses again.
     */
    public synchronized void pause(){
        try {
            // a request posted while the previous one was running must not be missed
            if (!isTransform) {
                this.wait();
            }
        } catch (InterruptedException e) {           
            e.printStackTrace();
        }
    }
    
    /**
     * Read on the UI thread as each result is delivered; while it is null, results are dropped.
     */
    public void setFilterCallBack(FilterCallback cb){
        this.filterCallback = cb;
    }
    
    public synchronized void convolution(Buffer srcPixels, Buffer dstPixels, int srcWidth,
            int srcHeight, int[] effect, int koef, int bias){
        // The run loop reaches convolution2 only when 26 matches Effects.CONVOLUTION.
        transformType = 26;
        this.srcPixels = srcPixels;
        this.dstPixels = dstPixels;
        this.srcWidth = srcWidth;
        this.srcHeight = srcHeight;
        // The kernel array is stored without a copy, so changing it before the worker runs changes
        // the result.
        this.convolutionMatrix = effect;
        this.convolutionKoef = koef;
        this.convolutionBias = bias;
        isTransform = true;
        notify();
    } 
    
    public void filter(int type, Buffer srcPixels, Buffer dstPixels, int srcWidth,
            int srcHeight){
        // Defaults: the image centre, a radius of a quarter of the width plus a quarter of the
        // height, and 45 degrees in radians; 800x600 gives centre (400,300) and radius 350.
        filter(type, srcPixels, dstPixels, srcWidth, srcHeight, srcWidth/2, srcHeight/2, (srcWidth/4 + srcHeight/4), 45f*(float)Math.PI/180.0f);
    }
    
    public void filter(int type, Buffer srcPixels, Buffer dstPixels, int srcWidth,
            int srcHeight, int radius){
        filter(type, srcPixels, dstPixels, srcWidth, srcHeight, srcWidth/2, srcHeight/2, radius, 45f*(float)Math.PI/180.0f);
    }
    
    public void filter(int type, Buffer srcPixels, Buffer dstPixels, int srcWidth,
            int srcHeight, int centerX, int centerY, int radius){
        filter(type, srcPixels, dstPixels, srcWidth, srcHeight, centerX, centerY, radius, 45f*(float)Math.PI/180.0f);
    }
    
    /**
     * Overwrites any request the worker hasn't picked up yet, then wakes it; results come back
     * only through the callback.
     */
    public synchronized void filter(int type, Buffer srcPixels, Buffer dstPixels, int srcWidth,
            int srcHeight, int centerX, int centerY, int radius, float angle){
        
        transformType = type;
        this.srcPixels = srcPixels;
        this.dstPixels = dstPixels;
        this.srcWidth = srcWidth;
        this.srcHeight = srcHeight;
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;
        this.angle = angle;
        isTransform = true;
        notify();
    }
    
}
