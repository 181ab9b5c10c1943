/*
 * Watches the accelerometer and calls OnShakeListener.onShake when the total acceleration is above
 * 2.5 g, with more than a second between calls. start registers for sensor events and stop
 * unregisters, so callers should pair them with their own lifecycle.
 */
package com.yy.bluetooth.le.wakeuplight.service;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Tells when the phone is shaken, at most once a second, on the main thread.
 */
public class ShakeListener implements SensorEventListener {

	private static final float SHAKE_G_FORCE = 2.5f;

	private static final long SHAKE_INTERVAL = 1000;

	private SensorManager sensorManager;

	private Sensor sensor;

	private OnShakeListener onShakeListener;

	/**
	 * Starting one interval back lets the first shake after boot fire, because now - (-1000) is
	 * above 1000 for any now greater than zero.
	 */
	private long lastShakeTime = -SHAKE_INTERVAL;

	public ShakeListener(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	public void setOnShakeListener(OnShakeListener listener) {
		onShakeListener = listener;
	}

	public void start() {
		// Unregistering first keeps a repeated start from registering this listener twice.
		stop();
		// On a device without an accelerometer the sensor is null, so start does nothing and
		// onShake is never called.
		if (sensor != null) {
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void stop() {
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Readings are in m/s², and dividing by gravity gives g units, so a phone at rest reads
		// about 1 g; a reading of (20, 15, 9.81) gives sqrt(721)/9.81 ≈ 2.74 g, which counts as a
		// shake.
		float x = event.values[0] / SensorManager.GRAVITY_EARTH;
		float y = event.values[1] / SensorManager.GRAVITY_EARTH;
		float z = event.values[2] / SensorManager.GRAVITY_EARTH;
		long now = SystemClock.elapsedRealtime();
		if (Math.sqrt(x * x + y * y + z * z) > SHAKE_G_FORCE && now - lastShakeTime > SHAKE_INTERVAL) {
			lastShakeTime = now;
			if (onShakeListener != null) {
				onShakeListener.onShake();
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public interface OnShakeListener {
		void onShake();
	}
}
