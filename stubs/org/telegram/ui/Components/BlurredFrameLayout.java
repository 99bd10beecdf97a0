// Stand-in for the messenger core's BlurredFrameLayout: a FrameLayout over a SizeNotifierFrameLayout (its blur is a plain background here) (see README).
package org.telegram.ui.Components;

import android.content.Context;
import android.widget.FrameLayout;

public class BlurredFrameLayout extends FrameLayout {

    protected final SizeNotifierFrameLayout sizeNotifierFrameLayout;
    public boolean isTopView = true;
    public boolean drawBlur = true;

    public BlurredFrameLayout(Context context, SizeNotifierFrameLayout sizeNotifierFrameLayout) {
        super(context);
        this.sizeNotifierFrameLayout = sizeNotifierFrameLayout;
    }
}
