/*
 * Callback that receives the three acceleration values x, y and z whenever they change.
 */
package com.torvifen.goo;

public interface AccelerometerListener {

	public void onAccelerationChanged(float x, float y, float z);
	
}
