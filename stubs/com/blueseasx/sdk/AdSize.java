// Stand-in for the BlueSea (blueseasx) ad SDK's AdSize: a banner's size in dp.
package com.blueseasx.sdk;

public class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }
}
