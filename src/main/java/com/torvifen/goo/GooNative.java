/*
 * Java entry points to a native library named GooNative. The methods take effect calls with touch
 * and accelerometer values, a vertex grid handed over through setVertexBuffer, texture pixel
 * uploads, and queries for X and Y bounds. The library is loaded once, in the static initializer.
 * A failed load is only logged, so the class still initializes, but the first native method called
 * then throws UnsatisfiedLinkError. The Java class has no fields, so any state shared between
 * calls is kept on the native side.
 */
package com.torvifen.goo;

import android.util.Log;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public final class GooNative {

	static {
        try {
            Log.i("JNI", "Trying to load GooNative.so");
            // System.loadLibrary maps the short name to the platform file name, which on Android
            // is libGooNative.so.
            System.loadLibrary("GooNative");
        } catch (UnsatisfiedLinkError ule) {
            Log.e("JNI", "WARNING: Could not load GooNative.so");
        }
    }
	
	//accelerometer effect
	public native void accelerometerEffect(float x, float y);
	public native void MoveVertexes(float x, float y, float z);
	public native void ScaleVertexes(float x, float y, float z);
	public native void physicsAccelerometerEffect(float dirX, float dirY);
	
	//wave effect
	public native void addWaveEffect(float x, float y, float radius, float maxRadius, float power, float waveForm);
	public native void physicsWaveReleaseEffect(float x, float y, float radius, float force);
	public native void physicsWavePressEffect(float x, float y, float dx, float dy);
	public native void resetWaveEffect();	
	
	//default effect
	public native void setVertexBuffer(FloatBuffer buffer, int columns, int rows, int screenWidth, int screenHeight, int imageWidth, int imageHeight);
	public native void resetEffect();
	public native void applyEffect();
	public native void vertexMoveEffect(float x1, float y1, float x2, float y2, float radius, float limit);
	public native void resetDefaultVertexes(int aVertexesUsz, int aDataSz, int aVBO2UpdateStart, int aVBO2UpdateSize, int columns, int rows);
	public native void reCalculateActualDimensions();
	
	//physics
	public native float physicsApplyEffect(int timeSkew);
	public native void physicsVertexMoveEffect(float x1, float y1, float x2, float y2, float radius, float limit, boolean isStarting, float force);
	public native void physicsStartEffect();
	public native void physicsSetAttractor(float x, float y, int attractorId);
	public native void physicsAttractorsStartEffect(float x, float y, float radius, float threshold, int attractorId);
	public native void physicsAttractorsResetEffect(int attractorId);
	public native void physicsMotionedVertexMoveEffect(float x1, float y1, float dx1, float dy1, float x2, float y2, boolean wasResetNeeded, float force, int attractorId);
	public native void physicsMotionedVertexResetEffect(int attractorId);
	public native void physicsRubberStartEffect(float x, float y, float radius, float threshold, int waveSteps, float waveForce);
	public native void physicsRubberMoveEffect(float dx, float dy, float force);
	public native void physicsResetRubberEffect(int steps);
	/**
	 * Sets for how many steps after a push the motion carries on, and how strongly.
	 */
	public native void physicsSetParams(int inertiaDepth, float inertiaCoef);
	
	//rubber effect
	public native void rubberMoveEffect(float dx, float dy, float time);
	public native void rubberStartEffect(float x, float y, float radius);
	public native void resetRubberEffect();
	
	//other
	public native void loadTexture(int[] data, int offsetX, int offsetY, int width, int height, int textureWidth, int textureHeight, IntBuffer texture);
	public native void enableAccelerometer(boolean shouldAccelerometerWork);
	public native void enableDisplacement(boolean isDisplacement);
	public native void enableResetPlay(boolean isEnable);
	/**
	 * Each bound comes from a separate native call, so a caller needing all four makes four calls.
	 */
	public native float getMinX();
	public native float getMaxX();
	public native float getMinY();
	public native float getMaxY();
}
