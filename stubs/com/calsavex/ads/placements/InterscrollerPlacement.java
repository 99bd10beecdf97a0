// Stand-in for the Display.io SDK's InterscrollerPlacement: an infeed placement whose ad is
// revealed as the feed scrolls, with its presentation settings (the display.io defaults, as no
// placement settings come from its server here).
package com.calsavex.ads.placements;

import android.graphics.Color;

public class InterscrollerPlacement extends InfeedPlacement {
    public InterscrollerPlacement(String id) {
        super(id);
    }

    public boolean isReveal() { return true; }

    public boolean isShowHeader() { return true; }

    public int getBackGroundColor() { return Color.BLACK; }

    public boolean isShowSoundControl() { return true; }

    public boolean isShowTapHint() { return true; }
}
