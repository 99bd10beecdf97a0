// Stand-in for the CAS ads SDK's banner AdSize, in dp.
package com.cleversolutions.ads;

import android.content.Context;

public class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    /** An adaptive banner is as wide as asked and 50 dp high (90 dp from 728 dp wide). */
    public static AdSize getAdaptiveBanner(Context context, int maxWidthDp) {
        return new AdSize(maxWidthDp, maxWidthDp >= 728 ? 90 : 50);
    }
}
