// Stand-in for the messenger core's GradientClip: fades drawn content out towards one edge of a rectangle (see README).
package org.telegram.ui;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;

public class GradientClip {

    public static final int LEFT = 0;
    public static final int TOP = 1;
    public static final int RIGHT = 2;
    public static final int BOTTOM = 3;

    private final Paint[] paints = new Paint[4];
    private final Matrix matrix = new Matrix();

    /** The paint that erases towards the side (0 left, 1 top, 2 right, 3 bottom) over a unit square; alpha scales the fade. */
    public Paint getPaint(int side, float alpha) {
        Paint paint = paints[side];
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            boolean horizontal = side == LEFT || side == RIGHT;
            paint.setShader(new LinearGradient(0, 0, horizontal ? 1 : 0, horizontal ? 0 : 1, 0xff000000, 0x00000000, Shader.TileMode.CLAMP));
            paints[side] = paint;
        }
        paint.setAlpha((int) (0xff * alpha));
        return paint;
    }

    /** Fades the content inside rect out towards the side; draw inside a saved layer. */
    public void draw(Canvas canvas, RectF rect, int side, float alpha) {
        Paint paint = getPaint(side, alpha);
        matrix.reset();
        switch (side) {
            case LEFT:
                matrix.postScale(rect.width(), 1);
                matrix.postTranslate(rect.left, 0);
                break;
            case RIGHT:
                matrix.postScale(-rect.width(), 1);
                matrix.postTranslate(rect.right, 0);
                break;
            case TOP:
                matrix.postScale(1, rect.height());
                matrix.postTranslate(0, rect.top);
                break;
            default:
                matrix.postScale(1, -rect.height());
                matrix.postTranslate(0, rect.bottom);
                break;
        }
        paint.getShader().setLocalMatrix(matrix);
        canvas.drawRect(rect, paint);
    }
}
