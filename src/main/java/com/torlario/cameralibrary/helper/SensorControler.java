/*
 * Watches the accelerometer and calls onFocus once each time the device moves and then holds
 * still. start resets the state and registers the listener. Each reading then runs a small state
 * machine. The first reading sets the resting values, and a reading more than MOVE_THRESHOLD away
 * from them on any axis starts a move. The move ends after SETTLE_NANOS of readings that each stay
 * within STILL_THRESHOLD of the one before.
 */
package com.torlario.cameralibrary.helper;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 加速度传感器：设备移动后重新静止时通知对焦
 */
public class SensorControler implements SensorEventListener {
    /**
     * m/s² away from the last resting reading that counts as moved (about 6° of tilt).
     */
    private static final float MOVE_THRESHOLD = 1.0F;
    /**
     * m/s² between two readings that still counts as resting.
     */
    private static final float STILL_THRESHOLD = 0.3F;
    /**
     * How long the readings must stay resting after a move before onFocus, in ns.
     */
    private static final long SETTLE_NANOS = 500_000_000L;

    private static SensorControler instance;
    private SensorManager sensorManager;
    private CameraFocusListener focusListener;
    private float[] restValues;
    private float[] lastValues;
    private boolean moving;
    private long stillSince;

    public interface CameraFocusListener {
        void onFocus();
    }

    public static SensorControler getInstance() {
        if (instance == null) {
            instance = new SensorControler();
        }
        return instance;
    }

    /**
     * Starts listening for the given screen; the first reading becomes the resting position.
     */
    public void start(Context context, CameraFocusListener listener) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        focusListener = listener;
        restValues = null;
        moving = false;
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
        focusListener = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Cloned because the framework may reuse the event's array.
        float[] values = event.values.clone();
        if (restValues == null) {
            restValues = values;
        } else if (!moving) {
            // Example: resting at (0, 0, 9.8), a reading of (1.2, 0, 9.7) differs by 1.2 > 1.0 and
            // starts a move; once readings change by less than 0.3 for 0.5 s, that position
            // becomes the new rest and onFocus runs.
            if (distance(values, restValues) > MOVE_THRESHOLD) {
                moving = true;
                stillSince = event.timestamp;
            }
        } else if (distance(values, lastValues) > STILL_THRESHOLD) {
            // Any jump between consecutive readings restarts the settle timer.
            stillSince = event.timestamp;
        } else if (event.timestamp - stillSince >= SETTLE_NANOS) {
            // 移动后已静止：以当前读数为新的静止位置，并对焦一次
            moving = false;
            restValues = values;
            focusListener.onFocus();
        }
        lastValues = values;
    }

    private static float distance(float[] a, float[] b) {
        // The largest single-axis difference, not the Euclidean distance.
        return Math.max(Math.abs(a[0] - b[0]), Math.max(Math.abs(a[1] - b[1]), Math.abs(a[2] - b[2])));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
