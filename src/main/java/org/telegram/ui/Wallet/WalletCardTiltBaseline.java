/*
 * Tracks a slowly adapting neutral pose, so the reported tilt in degrees is the sensor pose minus
 * a baseline, clamped to ±maxRotationDegrees. setSensorRotation feeds poses and notes whether the
 * device stays within a small radius. update, called each frame with a nanosecond time, eases the
 * baseline toward the current pose once the device has been still for a second. reset makes the
 * next pose the new baseline.
 */
package org.telegram.ui.Wallet;

final class WalletCardTiltBaseline {
    private static final float ADAPTATION_SECONDS = 1f;
    private static final float STATIONARY_THRESHOLD = 0.075f;
    private static final long STATIONARY_DELAY_NANOS = 1_000_000_000L;

    private final float maxRotationDegrees;

    private boolean hasSensorPose;
    private float sensorRotationX;
    private float sensorRotationY;
    private float baselineRotationX;
    private float baselineRotationY;
    private float stationaryAnchorX;
    private float stationaryAnchorY;
    private long stationarySinceNanos;
    private long latestSensorTimestampNanos;
    private long lastFrameNanos;

    WalletCardTiltBaseline(float maxRotationDegrees) {
        this.maxRotationDegrees = maxRotationDegrees;
    }

    void reset() {
        hasSensorPose = false;
        latestSensorTimestampNanos = 0;
        lastFrameNanos = 0;
        stationarySinceNanos = 0;
    }

    void setSensorRotation(float rotationXDegrees, float rotationYDegrees, long timestampNanos) {
        if (Float.isNaN(rotationXDegrees)
                || Float.isInfinite(rotationXDegrees)
                || Float.isNaN(rotationYDegrees)
                || Float.isInfinite(rotationYDegrees)) {
            return;
        }

        sensorRotationX = rotationXDegrees;
        sensorRotationY = rotationYDegrees;
        latestSensorTimestampNanos = timestampNanos;

        // The first pose after reset becomes the baseline, so the reported rotation starts at 0.
        if (!hasSensorPose) {
            hasSensorPose = true;
            baselineRotationX = rotationXDegrees;
            baselineRotationY = rotationYDegrees;
            stationaryAnchorX = rotationXDegrees;
            stationaryAnchorY = rotationYDegrees;
            stationarySinceNanos = timestampNanos;
            return;
        }

        float deltaX = sensorRotationX - stationaryAnchorX;
        float deltaY = sensorRotationY - stationaryAnchorY;
        // With maxRotationDegrees 20 the radius is 1.5°. Moving farther than that from the anchor
        // moves the anchor and restarts the stillness timer.
        float movementThreshold = maxRotationDegrees * STATIONARY_THRESHOLD;
        if (deltaX * deltaX + deltaY * deltaY > movementThreshold * movementThreshold) {
            stationaryAnchorX = sensorRotationX;
            stationaryAnchorY = sensorRotationY;
            stationarySinceNanos = timestampNanos;
        }
    }

    void update(long timestampNanos) {
        if (!hasSensorPose) {
            return;
        }
        // The first frame only records the time, so no delta is computed from a zero start.
        if (lastFrameNanos == 0) {
            lastFrameNanos = timestampNanos;
            return;
        }

        // The frame delta is limited to 0..0.1 s, so a stalled frame or a backwards clock cannot
        // make the baseline jump.
        float delta = Math.min(
                0.1f,
                Math.max(0f, (timestampNanos - lastFrameNanos) * 1e-9f)
        );
        lastFrameNanos = timestampNanos;

        // The baseline only drifts toward the current pose once the device has been still long enough.
        if (latestSensorTimestampNanos - stationarySinceNanos < STATIONARY_DELAY_NANOS) {
            return;
        }

        // For a 16 ms frame alpha is 1 - e^-0.016 ≈ 0.016, so the baseline closes about 1.6% of
        // the gap per frame and roughly 63% per second.
        float alpha = 1f - (float) Math.exp(-delta / ADAPTATION_SECONDS);
        baselineRotationX += (sensorRotationX - baselineRotationX) * alpha;
        baselineRotationY += (sensorRotationY - baselineRotationY) * alpha;
    }

    /**
     * Returns 0 until a first pose has been received.
     */
    float getRotationX() {
        return hasSensorPose ? clamp(sensorRotationX - baselineRotationX) : 0f;
    }

    float getRotationY() {
        return hasSensorPose ? clamp(sensorRotationY - baselineRotationY) : 0f;
    }

    private float clamp(float value) {
        return Math.max(-maxRotationDegrees, Math.min(maxRotationDegrees, value));
    }
}
