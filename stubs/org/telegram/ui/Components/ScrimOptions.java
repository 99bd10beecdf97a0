// Stand-in for the messenger core's ScrimOptions: here its helper that hands back the window beneath (LaunchActivity's) as a blur leaves it: drawn into a bitmap downscaled by the blur amount, no blur engine (see README).
package org.telegram.ui.Components;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.telegram.messenger.Utilities;
import org.telegram.ui.LaunchActivity;

public class ScrimOptions {

    /** Hands the callback the window content blurred (a copy 1/amount its size; blank without a window) and a second copy of it for glass backgrounds. */
    public static void makeGlobalBlurBitmaps(Utilities.Callback2<Bitmap, Bitmap> onBitmaps, float amount) {
        if (onBitmaps == null) {
            return;
        }
        View window = LaunchActivity.instance == null ? null : LaunchActivity.instance.getWindow().getDecorView();
        int width = window == null ? 1 : Math.max(1, window.getWidth()), height = window == null ? 1 : Math.max(1, window.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) (width / amount)), Math.max(1, (int) (height / amount)), Bitmap.Config.ARGB_8888);
        if (window != null) {
            Canvas canvas = new Canvas(bitmap);
            canvas.scale((float) bitmap.getWidth() / width, (float) bitmap.getHeight() / height);
            window.draw(canvas);
        }
        onBitmaps.run(bitmap, bitmap.copy(Bitmap.Config.ARGB_8888, false));
    }

    public static void makeGlobalBlurBitmaps(Utilities.Callback2<Bitmap, Bitmap> onBitmaps) {
        makeGlobalBlurBitmaps(onBitmaps, 14);
    }
}
