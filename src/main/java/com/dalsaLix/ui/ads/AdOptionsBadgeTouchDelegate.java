package com.dalsaLix.ui.ads;

// The host that AdOptionsBadgeTouchController drives: the
// controller calls it, and the ad wrappers override it.

import android.view.View;

public interface AdOptionsBadgeTouchDelegate {

    /** The options (feedback) icon, or null while the ad has none. */
    View getFeedbackView();

    /** Whether raw screen coordinates fall on the painted sponsored badge. */
    boolean isBadgeHit(float x, float y);

    void setBadgePressed(boolean pressed);

    void resetBadgePressed();

    /** Whether a tap on the badge goes to the ad network's own options first. */
    boolean isProviderRoutingEnabled();

    /** Taps the network's options view; false when nothing took the tap. */
    boolean attemptProviderMenuClick();

    /** Opens the app's own options menu for the ad. */
    void showFallbackMenu();
}
