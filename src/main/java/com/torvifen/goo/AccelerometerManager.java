/*
 * Forwards accelerometer readings from Android's SensorManager to one listener, and keeps all its
 * state in static fields, so one listener is served at a time. startListening looks up the default
 * accelerometer, records the listener and registers the shared SensorEventListener at game rate;
 * each onSensorChanged then hands x, y and z to that listener. stopListening unregisters only
 * after a registration that succeeded.
 */
package com.torvifen.goo;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Passes the accelerometer's readings (x, y and z in m/s^2) to one AccelerometerListener while
 * listening.
 */
public class AccelerometerManager {

	private static SensorManager sensorManager;
	private static AccelerometerListener listener;
	private static boolean running = false;

	private static SensorEventListener sensorEventListener = new SensorEventListener() {

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			listener.onAccelerationChanged(event.values[0], event.values[1], event.values[2]);
		}
	};

	public static boolean isListening() {
		return running;
	}

	/**
	 * Returns false when the device has no accelerometer.
	 */
	public static boolean startListening(Context context, AccelerometerListener accelerometerListener) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor == null)
			return false;
		// The listener is set before registration, so no event can reach a null listener on the
		// first start.
		listener = accelerometerListener;
		// running takes registerListener's result, so a refused registration leaves isListening
		// false and stopListening skips the unregister.
		running = sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_GAME);
		return running;
	}

	public static void stopListening() {
		if (running)
			sensorManager.unregisterListener(sensorEventListener);
		running = false;
	}
}
