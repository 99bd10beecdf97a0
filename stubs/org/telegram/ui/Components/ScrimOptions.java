// Stand-in for the messenger core's ScrimOptions: here its helper that hands back a snapshot of the window and a blurred copy (a downscaled copy, no blur engine) (see README).
package org.telegram.ui.Components;

import android.graphics.Bitmap;

import org.telegram.messenger.Utilities;

public class ScrimOptions {

    /** Hands the callback a bitmap of the current window content and a small copy of it; both are blank here, as nothing captures the screen. */
    public static void makeGlobalBlurBitmaps(Utilities.Callback2<Bitmap, Bitmap> onBitmaps, float amount) {
        if (onBitmaps == null) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        Bitmap blur = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        onBitmaps.run(bitmap, blur);
    }

    public static void makeGlobalBlurBitmaps(Utilities.Callback2<Bitmap, Bitmap> onBitmaps) {
        makeGlobalBlurBitmaps(onBitmaps, 14);
    }
}
