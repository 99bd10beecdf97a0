/*
 * Turns the device rotation sensor into smoothed tilt values x and y in the range -1..1, shared by
 * every view through one process-wide instance. A view's draw calls drawn, which records a
 * timestamp and registers the listener on first use. Each sensor event remaps the rotation to the
 * screen orientation, measures pitch and roll against a baseline taken from the first reading, and
 * invalidates all tracked views. The repeating cleanup task and detach drop views; when none
 * remain, the listener is unregistered and x and y return to zero.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import java.util.WeakHashMap;

final class WalletCardMotion implements SensorEventListener {
    private static final long SAMPLE_DELAY = SensorManager.SENSOR_DELAY_GAME;
    private static final long VISIBILITY_TIMEOUT_MS = 300;
    private static final long VISIBILITY_CHECK_MS = 250;
    private static final float MAX_ROTATION = 0.45f;
    /**
     * Created lazily from the application context, so the shared instance does not keep an
     * activity alive.
     */
    private static WalletCardMotion instance;

    private final SensorManager manager;
    private final WindowManager windows;
    private final Sensor sensor;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Weak keys let a view be collected without detach. Each value is the uptime in ms of that
     * view's last draw, which cleanup compares against VISIBILITY_TIMEOUT_MS.
     */
    private final WeakHashMap<View, Long> viewers = new WeakHashMap<>();
    private final float[] matrix = new float[9];
    private final float[] remapped = new float[9];
    private final float[] orientation = new float[3];

    /**
     * Pitch and roll in radians from the first valid reading after calibration is cleared. Later
     * readings are measured relative to them.
     */
    private float basePitch;
    private float baseRoll;
    private boolean listening;
    private boolean calibrated;
    /**
     * -1 matches no Surface rotation constant, so the first event always records the rotation and
     * recalibrates.
     */
    private int rotation = -1;
    /**
     * Smoothed tilt read by callers: x follows roll and y follows pitch, each kept in [-1, 1] and
     * reset to 0 by stop.
     */
    float x;
    float y;

    private WalletCardMotion(Context context) {
        manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        windows = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Prefers the game rotation vector, which ignores the magnetometer, and falls back to the
        // plain rotation vector. If neither exists or the service is missing, sensor stays null
        // and drawn ignores every call.
        Sensor selected = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        if (selected == null && manager != null) {
            selected = manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }
        sensor = selected;
    }

    static WalletCardMotion get(Context context) {
        if (instance == null) {
            instance = new WalletCardMotion(context.getApplicationContext());
        }
        return instance;
    }

    void drawn(View view) {
        if (sensor == null || !view.isAttachedToWindow() || !view.isShown() || view.getWindowVisibility() != View.VISIBLE) {
            return;
        }
        viewers.put(view, SystemClock.uptimeMillis());
        if (!listening) {
            // Clearing calibration makes the pose at the moment tracking starts the new neutral
            // position.
            calibrated = false;
            // registerListener returns false on failure, which leaves listening false so a later
            // draw retries. Events arrive on the main-thread handler, the same thread that runs
            // cleanup.
            listening = manager.registerListener(this, sensor, (int) SAMPLE_DELAY, handler);
            if (listening) {
                handler.postDelayed(cleanup, VISIBILITY_CHECK_MS);
            }
        }
    }

    void detach(View view) {
        viewers.remove(view);
        if (viewers.isEmpty()) {
            stop();
        }
    }

    private void stop() {
        if (listening) {
            manager.unregisterListener(this);
        }
        listening = false;
        calibrated = false;
        handler.removeCallbacks(cleanup);
        x = 0f;
        y = 0f;
    }

    // Drops views that are hidden or have not been drawn recently; stops listening once none remain.
    private final Runnable cleanup = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            viewers.entrySet().removeIf(entry -> !entry.getKey().isAttachedToWindow()
                    || !entry.getKey().isShown()
                    || entry.getKey().getWindowVisibility() != View.VISIBLE
                    || now - entry.getValue() > VISIBILITY_TIMEOUT_MS);
            if (viewers.isEmpty()) {
                stop();
            } else {
                handler.postDelayed(this, VISIBILITY_CHECK_MS);
            }
        }
    };

    @Override
    public void onSensorChanged(SensorEvent event) {
        SensorManager.getRotationMatrixFromVector(matrix, event.values);
        int current = windows.getDefaultDisplay().getRotation();
        if (this.rotation != current) {
            this.rotation = current;
            calibrated = false;
        }
        // Remap device axes to match the current screen orientation.
        int horizontal;
        int vertical;
        if (rotation == Surface.ROTATION_90) {
            horizontal = SensorManager.AXIS_Y;
            vertical = SensorManager.AXIS_MINUS_X;
        } else if (rotation == Surface.ROTATION_180) {
            horizontal = SensorManager.AXIS_MINUS_X;
            vertical = SensorManager.AXIS_MINUS_Y;
        } else if (rotation == Surface.ROTATION_270) {
            horizontal = SensorManager.AXIS_MINUS_Y;
            vertical = SensorManager.AXIS_X;
        } else {
            horizontal = SensorManager.AXIS_X;
            vertical = SensorManager.AXIS_Y;
        }
        // Without the remap, turning the screen would swap or invert pitch and roll relative to
        // what the user sees.
        SensorManager.remapCoordinateSystem(matrix, horizontal, vertical, remapped);
        SensorManager.getOrientation(remapped, orientation);
        // Skips degenerate readings so NaN never reaches the baseline or the smoothed values.
        if (Float.isNaN(orientation[1]) || Float.isNaN(orientation[2])) {
            return;
        }
        if (!calibrated) {
            basePitch = orientation[1];
            baseRoll = orientation[2];
            calibrated = true;
        }
        // IEEEremainder wraps the difference into [-π, π], so crossing the ±π boundary does not
        // jump. Dividing by MAX_ROTATION maps 0.45 rad to 1: roll 0.225 rad past the baseline
        // gives 0.5, and anything beyond 0.45 rad clamps.
        float targetX = clamp((float) Math.IEEEremainder(orientation[2] - baseRoll, Math.PI * 2.0) / MAX_ROTATION);
        float targetY = clamp((float) Math.IEEEremainder(orientation[1] - basePitch, Math.PI * 2.0) / MAX_ROTATION);
        // Each event moves x 12% of the way to its target, so heading from 0 toward 1 it reads
        // 0.12 and then 0.2256.
        x += (targetX - x) * 0.12f;
        y += (targetY - y) * 0.12f;
        for (View view : viewers.keySet()) {
            view.invalidate();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private static float clamp(float value) {
        return Math.max(-1f, Math.min(1f, value));
    }
}
