package com.netease.LSMediaRecord;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Tells its listener of a shake: the accelerometer's reading jumps by more than a threshold, at most
 * once a second. Registered by VideoCameraManager while the preview runs.
 */
public class ShakeDetector implements SensorEventListener {

    public interface OnShakeListener {
        void onShake();
    }

    /** Change of acceleration, in m/s^2 between two readings, that counts as a shake. */
    private static final float THRESHOLD = 12f;
    private static final long MIN_INTERVAL_MS = 1000;

    OnShakeListener listener;
    final SensorManager sensorManager;
    final Sensor sensor;
    volatile boolean listening;
    private float lastX, lastY, lastZ;
    private boolean hasLast;
    private long lastShake;

    public ShakeDetector(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    /** Forgets the last reading, so the first one after a restart is no shake. */
    void reset() {
        hasLast = false;
        lastShake = 0;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!listening || event.values.length < 3) {
            return;
        }
        float x = event.values[0], y = event.values[1], z = event.values[2];
        float dx = x - lastX, dy = y - lastY, dz = z - lastZ;
        boolean shaken = hasLast && Math.sqrt(dx * dx + dy * dy + dz * dz) > THRESHOLD;
        lastX = x;
        lastY = y;
        lastZ = z;
        hasLast = true;
        long now = System.currentTimeMillis();
        if (shaken && now - lastShake >= MIN_INTERVAL_MS) {
            lastShake = now;
            if (listener != null) {
                listener.onShake();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
