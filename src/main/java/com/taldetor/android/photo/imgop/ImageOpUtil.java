/*
 * Runs one of a set of pixel effects on a source Buffer by storing the request in this object's
 * fields and dispatching on the effect type to static ImageOp routines. The filter and convolution
 * entry points fill the fields and then call applyEffect, which times the run, logs it and hands
 * the result buffer to the registered callback. Because parameters live in fields, they persist
 * between calls, so a direct applyEffect call reuses whatever the last entry point stored.
 */
package com.taldetor.android.photo.imgop;

import android.content.Context;
import android.util.Log;

import java.nio.Buffer;

import com.taldetor.android.photo.effects.Effects;

public class ImageOpUtil {

    /**
     * Matched against the Effects constants in applyEffect. A value matching no case runs no
     * effect but still triggers the callback with the current destination buffer.
     */
    public int transformType;

    public Buffer srcPixels;
    /**
     * This buffer is passed to the callback. In-place effects overwrite this field with srcPixels,
     * so it may no longer be the buffer the caller supplied.
     */
    private Buffer dstPixels;

    public int srcWidth;
    public int srcHeight;

    public int centerX;
    public int centerY;

    public int radius;

    public float angle;

    private FilterCallback filterCallback;

    public Context context;

    /**
     * Only the CONVOLUTION case reads these, and they are set only through convolution().
     */
    int convolutionMatrix[] = null;
    int convolutionKoef;
    int convolutionBias;

    public void applyEffect() {
        long t1 = System.currentTimeMillis();
        switch (transformType) {
            case Effects.SHEAR:
                ImageOp.shearFilter2(srcPixels, dstPixels, srcWidth, srcHeight);
                break;
            case Effects.OIL:
                ImageOp.oilFilter2(srcPixels, dstPixels, srcWidth, srcHeight);
                break;
            case Effects.SOLARIZATION:
                ImageOp.solarizationFilter(srcPixels, dstPixels, srcWidth, srcHeight);
                break;
            case Effects.RELIEF_MAP:
                // Effects called without a destination modify srcPixels in place. The destination
                // field is repointed to the source so the callback reports the modified pixels.
                ImageOp.reliefMapFilter2(srcPixels, srcWidth, srcHeight);
                dstPixels = srcPixels;
                break;
            case Effects.CARICATURE:
                ImageOp.caricature2(srcPixels, dstPixels, srcWidth, srcHeight, centerX, centerY, radius);
                break;
            case Effects.FISH_EYE:
                ImageOp.fishEye(srcPixels, dstPixels, srcWidth, srcHeight, centerX, centerY, radius);
                break;
            case Effects.SWIRLED:
                ImageOp.swirled2(srcPixels, dstPixels, srcWidth, srcHeight, centerX, centerY, radius, angle);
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
            case Effects.PIXELIZE:
                ImageOp.pixelize2(srcPixels, dstPixels, srcWidth, srcHeight, radius);
                break;
            case Effects.CONVOLUTION:
                ImageOp.convolution2(srcPixels, dstPixels, srcWidth, srcHeight, convolutionMatrix, convolutionKoef, convolutionBias);
                break;
            case Effects.GAMMA_CORRECTION:
                // Gamma is fixed at 0.5 here, and no field feeds it.
                ImageOp.gammaCorrection(srcPixels, srcWidth, srcHeight, 0.5f);
                dstPixels = srcPixels;
                break;
            case Effects.MELT:
                ImageOp.meltFilter(srcPixels, srcWidth, srcHeight);
                dstPixels = srcPixels;
                break;
            case Effects.GRAYSCALE:
                ImageOp.grayscale(srcPixels, dstPixels, srcWidth, srcHeight);
                break;
            case Effects.NEGATIVE:
                ImageOp.negativeFilter2(srcPixels, srcWidth, srcHeight);
                dstPixels = srcPixels;
                break;
            case Effects.POP_COLOR:
                ImageOp.grayscale(srcPixels, dstPixels, srcWidth, srcHeight);
                break;
        }

        long t2 = System.currentTimeMillis();
        Log.d("+++++++++++++++++++++++++", "effect done in " + (t2 - t1) + " ms");

        // The callback runs synchronously on the calling thread, after the effect, and receives
        // the type that was applied.
        if (filterCallback != null)
            filterCallback.update(transformType, dstPixels);
    }

    public void setFilterCallBack(FilterCallback filterCallback) {
        this.filterCallback = filterCallback;
    }

    public void convolution(Buffer srcPixels, Buffer dstPixels, int w, int h, int[] matrix, int koef, int bias) {
        // The literal 26 goes through the same switch as any other type. The matrix, koef and bias
        // stored below are what the CONVOLUTION case reads.
        transformType = 26;
        this.srcPixels = srcPixels;
        this.dstPixels = dstPixels;
        srcWidth = w;
        srcHeight = h;
        this.convolutionMatrix = matrix;
        this.convolutionKoef = koef;
        this.convolutionBias = bias;
        applyEffect();
    }

    public void filter(int type, Buffer srcPixels, Buffer dstPixels, int w, int h) {
        // The defaults are the image center, a radius of a quarter of the width plus a quarter of
        // the height, and an angle of PI/4. For 800x600 that gives center (400,300) and radius
        // 200+150=350. Integer division truncates, so a 5x3 image gets center (2,1) and radius
        // 1+0=1.
        filter(type, srcPixels, dstPixels, w, h, w / 2, h / 2, w / 4 + h / 4, (float) Math.PI / 4);
    }

    public void filter(int type, Buffer srcPixels, Buffer dstPixels, int w, int h, int radius) {
        // This uses the same centered defaults as the shorter overload, but with the caller's
        // radius.
        filter(type, srcPixels, dstPixels, w, h, w / 2, h / 2, radius, (float) Math.PI / 4);
    }

    public void filter(int type, Buffer srcPixels, Buffer dstPixels, int w, int h, int centerX, int centerY, int radius) {
        filter(type, srcPixels, dstPixels, w, h, centerX, centerY, radius, (float) Math.PI / 4);
    }

    /**
     * Overwrites every shared parameter field except the convolution ones before running, so
     * geometry from an earlier call cannot carry into this one.
     */
    public void filter(int type, Buffer srcPixels, Buffer dstPixels, int w, int h, int centerX, int centerY, int radius, float angle) {
        this.transformType = type;
        this.srcPixels = srcPixels;
        this.dstPixels = dstPixels;
        this.srcWidth = w;
        this.srcHeight = h;
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;
        this.angle = angle;
        applyEffect();
    }
}
