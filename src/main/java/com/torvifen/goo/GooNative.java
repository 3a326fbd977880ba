package com.torvifen.goo;

import android.util.Log;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * Java bindings for the GooNative library, which the static block loads once.
 */
public final class GooNative {

	static {
        try {
            Log.i("JNI", "Trying to load GooNative.so");
            System.loadLibrary("GooNative");
        } catch (UnsatisfiedLinkError ule) {
            // A load failure is only logged, so the class still initialises. Any native call then
            // throws UnsatisfiedLinkError.
            Log.e("JNI", "WARNING: Could not load GooNative.so");
        }
    }
	
	//accelerometer effect
	public native void accelerometerEffect(float x, float y);
	/**
	 * Method names and parameter lists must match the native exports exactly. A rename or
	 * signature change breaks the binding at the first call, not at compile time.
	 */
	public native void MoveVertexes(float x, float y, float z);
	public native void ScaleVertexes(float x, float y, float scale);
	public native void physicsAccelerometerEffect(float dirX, float dirY);
	
	//wave effect
	public native void addWaveEffect(float x, float y, float dx, float dy, float time, float angle);
	public native void physicsWaveReleaseEffect(float dx, float dy, float time, float angle);
	public native void physicsWavePressEffect(float x, float y, float dx, float dy);
	public native void resetWaveEffect();	
	
	//default effect
	public native void setVertexBuffer(FloatBuffer buffer, int bufferSize, int aColumnsWithoutScale, int aRowsWithoutScale, int withTexCoords, int columns, int rows);
	public native void resetEffect();
	public native void applyEffect();
	public native void vertexMoveEffect(float x1, float y1, float dx1, float dy1, float x2, float y2);
	public native void resetDefaultVertexes(int aVertexesUsz, int aDataSz, int aVBO2UpdateStart, int aVBO2UpdateSize, int columns, int rows);
	public native void reCalculateActualDimensions();
	
	//physics
	public native float physicsApplyEffect(int timeSkew);
	public native void physicsVertexMoveEffect(float x1, float y1, float dx1, float dy1, float x2, float y2, boolean wasResetNeeded, float force);
	public native void physicsStartEffect();
	public native void physicsSetAttractor(float x, float y, int attractorId);
	public native void physicsAttractorsStartEffect(float x, float y, float dx, float dy, int attractorId);
	public native void physicsAttractorsResetEffect(int attractorId);
	public native void physicsMotionedVertexMoveEffect(float x1, float y1, float dx1, float dy1, float x2, float y2, boolean wasResetNeeded, float force, int attractorId);
	public native void physicsMotionedVertexResetEffect(int attractorId);
	public native void physicsRubberStartEffect(float x, float y, float dx, float dy, int i, float force);
	public native void physicsRubberMoveEffect(float dx, float dy, float force);
	public native void physicsResetRubberEffect(int i);
	/**
	 * Key meanings are defined on the native side. Values are passed through unchanged.
	 */
	public native void physicsSetParams(int key, float value);
	
	//rubber effect
	public native void rubberMoveEffect(float dx, float dy, float force);
	public native void rubberStartEffect(float x, float y, float force);
	public native void resetRubberEffect();
	
	//other
	public native void loadTexture(int[] data, int maxWidth, int maxHeight, int width, int height, int components, int format, IntBuffer texture);
	public native void enableAccelerometer(boolean shouldAccelerometerWork);
	public native void enableDisplacement(boolean isDisplacement);
	public native void enableResetPlay(boolean isEnable);
	public native float getMinX();
	public native float getMaxX();
	public native float getMinY();
	public native float getMaxY();
}
