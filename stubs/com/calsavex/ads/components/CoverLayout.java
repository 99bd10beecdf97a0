// Stand-in for the Display.io SDK's infeed cover: the layer over an infeed video that turns into
// a headline as the feed scrolls it away. The stand-in has no scroll effects, so it stays a cover.
package com.calsavex.ads.components;

import android.content.Context;
import android.widget.FrameLayout;

public class CoverLayout extends FrameLayout {
    public CoverLayout(Context context) {
        super(context);
    }

    public boolean isInHeadlineState() {
        return false;
    }
}
