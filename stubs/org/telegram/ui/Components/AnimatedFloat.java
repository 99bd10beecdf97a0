// Stand-in for the messenger core's AnimatedFloat: a value that moves toward its target over a duration, invalidating its owner while it moves (see README).
package org.telegram.ui.Components;

import android.os.SystemClock;
import android.view.View;
import android.view.animation.Interpolator;

public class AnimatedFloat {

    private final View parent;
    private final Runnable invalidate;
    private final long delay;
    private final long duration;
    private final Interpolator interpolator;
    private float value;
    private float startValue;
    private float targetValue;
    private long startTime;
    private boolean firstSet = true;

    public AnimatedFloat(View parent, long duration, Interpolator interpolator) {
        this(parent, null, 0, duration, interpolator);
    }

    public AnimatedFloat(View parent, long delay, long duration, Interpolator interpolator) {
        this(parent, null, delay, duration, interpolator);
    }

    public AnimatedFloat(Runnable invalidate, long delay, long duration, Interpolator interpolator) {
        this(null, invalidate, delay, duration, interpolator);
    }

    public AnimatedFloat(float initial, Runnable invalidate, long delay, long duration, Interpolator interpolator) {
        this(null, invalidate, delay, duration, interpolator);
        value = targetValue = initial;
        firstSet = false;
    }

    public AnimatedFloat(float initial, View parent, long delay, long duration, Interpolator interpolator) {
        this(parent, null, delay, duration, interpolator);
        value = targetValue = initial;
        firstSet = false;
    }

    private AnimatedFloat(View parent, Runnable invalidate, long delay, long duration, Interpolator interpolator) {
        this.parent = parent;
        this.invalidate = invalidate;
        this.delay = delay;
        this.duration = duration;
        this.interpolator = interpolator;
    }

    public float get() {
        return value;
    }

    public float getTransitionProgress() {
        return duration <= 0 ? 1 : Math.min(1f, Math.max(0f, (SystemClock.elapsedRealtime() - startTime - delay) / (float) duration));
    }

    public boolean isInProgress() {
        return value != targetValue;
    }

    public float set(float target) {
        return set(target, false);
    }

    public float set(boolean target) {
        return set(target ? 1f : 0f, false);
    }

    public float set(boolean target, boolean force) {
        return set(target ? 1f : 0f, force);
    }

    /** Moves toward the target; returns the current value. */
    public float set(float target, boolean force) {
        long now = SystemClock.elapsedRealtime();
        if (force || firstSet || duration <= 0) {
            value = targetValue = target;
            firstSet = false;
            return value;
        }
        if (target != targetValue) {
            startValue = value;
            targetValue = target;
            startTime = now;
        }
        if (value != targetValue) {
            float t = getTransitionProgress();
            value = startValue + (targetValue - startValue) * (interpolator != null ? interpolator.getInterpolation(t) : t);
            if (t >= 1f) {
                value = targetValue;
            } else {
                invalidateOwner();
            }
        }
        return value;
    }

    public float force(float target) {
        return set(target, true);
    }

    public float force(boolean target) {
        return set(target ? 1f : 0f, true);
    }

    private void invalidateOwner() {
        if (parent != null) {
            parent.invalidate();
        }
        if (invalidate != null) {
            invalidate.run();
        }
    }
}
