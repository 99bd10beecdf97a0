// Stand-in for the Display.io SDK's ViewabilityMeasurer: which share of a tracked view is on
// screen, reported to its listeners when it changes (checked on each layout and scroll).
package com.calsavex.ads.components;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

public class ViewabilityMeasurer {

    /** Where the visible part of the view lies. */
    public enum POSITION {
        TOP, CENTER, BOTTOM, NONE
    }

    /** Told of each change in the tracked view's viewability. */
    public interface OnViewabilityChangeListener {
        void onViewabilityChange(int percentage, POSITION position, boolean isStopped);
    }

    private final List<OnViewabilityChangeListener> listeners = new ArrayList<>();
    private View view;
    private int lastViewability;
    private final ViewTreeObserver.OnPreDrawListener measure = () -> {
        measure(false);
        return true;
    };

    public int getLastViewability() {
        return lastViewability;
    }

    public void addOnViewabilityChangeListener(OnViewabilityChangeListener listener) {
        listeners.add(listener);
    }

    public void clearListeners() {
        listeners.clear();
    }

    public void track(View view) {
        stopTracking();
        this.view = view;
        view.getViewTreeObserver().addOnPreDrawListener(measure);
        measure(false);
    }

    public void stopTracking() {
        if (view != null) {
            view.getViewTreeObserver().removeOnPreDrawListener(measure);
            measure(true);
            view = null;
        }
    }

    private void measure(boolean stopped) {
        Rect visible = new Rect();
        int area = view.getWidth() * view.getHeight();
        int percentage = !stopped && area > 0 && view.isShown() && view.getGlobalVisibleRect(visible)
                ? visible.width() * visible.height() * 100 / area : 0;
        if (percentage == lastViewability && !stopped) {
            return;
        }
        lastViewability = percentage;
        POSITION position = percentage == 0 ? POSITION.NONE
                : percentage == 100 ? POSITION.CENTER
                : visible.top > 0 ? POSITION.BOTTOM : POSITION.TOP;
        for (OnViewabilityChangeListener listener : new ArrayList<>(listeners)) {
            listener.onViewabilityChange(percentage, position, stopped);
        }
    }
}
