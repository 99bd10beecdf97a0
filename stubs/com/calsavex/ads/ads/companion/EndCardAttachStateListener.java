// Stand-in for the Display.io SDK's EndCardAttachStateListener: the end card's creative-view
// beacons are called when it first comes on screen.
package com.calsavex.ads.ads.companion;

import android.view.View;

import com.calsavex.ads.ads.AdUnit;

public final class EndCardAttachStateListener implements View.OnAttachStateChangeListener {
    private final EndCard endCard;

    public EndCardAttachStateListener(EndCard endCard) {
        this.endCard = endCard;
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        view.removeOnAttachStateChangeListener(this);
        for (String url : endCard.creativeViewUrls) {
            AdUnit.callBeacon(url);
        }
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
    }
}
