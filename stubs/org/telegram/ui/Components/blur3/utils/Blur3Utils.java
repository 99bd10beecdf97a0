// Stand-in for the messenger core's Blur3Utils: scales a bitmap source's matrix to the view it fills (see README).
package org.telegram.ui.Components.blur3.utils;

import android.graphics.Bitmap;
import android.view.View;

import org.telegram.ui.Components.blur3.source.BlurredBackgroundSourceBitmap;

public class Blur3Utils {

    public static void checkBitmapSourceMatrixScale(BlurredBackgroundSourceBitmap source, View view) {
        Bitmap bitmap = source.getBitmap();
        source.getMatrix().reset();
        if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0 && view.getWidth() > 0) {
            source.getMatrix().setScale((float) view.getWidth() / bitmap.getWidth(), (float) view.getHeight() / bitmap.getHeight());
        }
    }
}
