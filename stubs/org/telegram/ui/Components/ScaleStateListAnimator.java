// Stand-in for the messenger core's ScaleStateListAnimator: a view shrinks a little while pressed (see README).
package org.telegram.ui.Components;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.view.View;

public class ScaleStateListAnimator {

    public static void apply(View view) {
        apply(view, .1f, 1.5f);
    }

    /**
     * The tension argument is not used by this stub, so each state change is a plain 120 ms scale.
     */
    public static void apply(View view, float scale, float tension) {
        if (view == null) {
            return;
        }
        StateListAnimator animator = new StateListAnimator();
        float pressed = 1f - scale;
        animator.addState(new int[]{android.R.attr.state_pressed}, scaleTo(view, pressed));
        animator.addState(new int[]{}, scaleTo(view, 1f));
        view.setStateListAnimator(animator);
    }

    public static void reset(View view) {
        view.setStateListAnimator(null);
    }

    private static ObjectAnimator scaleTo(View view, float value) {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                android.animation.PropertyValuesHolder.ofFloat(View.SCALE_X, value),
                android.animation.PropertyValuesHolder.ofFloat(View.SCALE_Y, value));
        animator.setDuration(120);
        return animator;
    }
}
