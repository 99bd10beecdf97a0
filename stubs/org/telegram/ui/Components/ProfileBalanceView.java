// Stand-in for the messenger core's ProfileBalanceView: the profile's balance button, which the wallet card animates out of (see README).
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.RectF;
import android.widget.FrameLayout;

public class ProfileBalanceView extends FrameLayout {

    private float ejectProgress;

    public ProfileBalanceView(Context context) {
        super(context);
    }

    /** The button's bounds on screen. */
    public void getButtonBoundsOnScreen(RectF out) {
        int[] location = new int[2];
        getLocationOnScreen(location);
        out.set(location[0], location[1], location[0] + getWidth(), location[1] + getHeight());
    }

    public void setEjectProgress(float progress) {
        ejectProgress = progress;
        setAlpha(1f - progress);
    }
}
