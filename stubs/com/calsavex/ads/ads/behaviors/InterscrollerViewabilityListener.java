// Stand-in for the Display.io SDK's InterscrollerViewabilityListener: hands the measured
// viewability of an interscroller's view on to its behaviour's callback.
package com.calsavex.ads.ads.behaviors;

import android.view.View;

import com.calsavex.ads.components.ViewabilityMeasurer;

public final class InterscrollerViewabilityListener implements ViewabilityMeasurer.OnViewabilityChangeListener {
    private final View view;
    private final InterscrollerBehavior.ViewabilityCallback callback;

    public InterscrollerViewabilityListener(View view, InterscrollerBehavior.ViewabilityCallback callback) {
        this.view = view;
        this.callback = callback;
    }

    @Override
    public void onViewabilityChange(int percentage, ViewabilityMeasurer.POSITION position, boolean isStopped) {
        if (view != null && callback != null) {
            callback.onViewabilityChange(percentage, position, isStopped);
        }
    }
}
