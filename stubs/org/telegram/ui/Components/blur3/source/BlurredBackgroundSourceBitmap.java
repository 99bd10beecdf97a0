// Stand-in for the messenger core's BlurredBackgroundSourceBitmap: holds the (already blurred) bitmap behind glass backgrounds (see README).
package org.telegram.ui.Components.blur3.source;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BlurredBackgroundSourceBitmap {

    private Bitmap bitmap;
    private final Matrix matrix = new Matrix();

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Matrix getMatrix() {
        return matrix;
    }
}
