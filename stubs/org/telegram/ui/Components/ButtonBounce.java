// Stand-in for the messenger core's ButtonBounce: a pressed-state scale (a little smaller while pressed) for views that draw their own buttons (see README).
package org.telegram.ui.Components;

import android.view.View;

public class ButtonBounce {

    private final View view;
    private final float durationMultiplier;
    private final float overshoot;
    private final AnimatedFloat progress;
    private Runnable additionalInvalidate;
    private boolean pressed;

    public ButtonBounce(View view) {
        this(view, 1f, 5f);
    }

    public ButtonBounce(View view, float durationMultiplier, float overshoot) {
        this.view = view;
        this.durationMultiplier = durationMultiplier;
        // overshoot is stored but never used here, so release eases back on the same curve as
        // press, without the springy overshoot that the core's ButtonBounce gives on release.
        this.overshoot = overshoot;
        progress = new AnimatedFloat(view, 0, (long) (120 * durationMultiplier), CubicBezierInterpolator.EASE_OUT_QUINT);
    }

    public void setAdditionalInvalidate(Runnable runnable) {
        additionalInvalidate = runnable;
    }

    public void setPressed(boolean pressed) {
        if (this.pressed != pressed) {
            this.pressed = pressed;
            progress.set(pressed ? 1f : 0f);
            if (view != null) {
                view.invalidate();
            }
            if (additionalInvalidate != null) {
                additionalInvalidate.run();
            }
        }
    }

    public boolean isPressed() {
        return pressed;
    }

    public float getScale(float diff) {
        return 1f - diff * progress.set(pressed ? 1f : 0f);
    }
}
