// Stand-in for the messenger core's BackDrawable: a back arrow (or a close cross) drawn with lines (see README).
package org.telegram.ui.ActionBar;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Draws a white back arrow with a round 2 dp stroke, or a cross when built for closing or when the
 * rotation is exactly 1.
 */
public class BackDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final boolean alwaysClose;
    private float rotation;

    public BackDrawable(boolean close) {
        alwaysClose = close;
        paint.setStrokeWidth(2 * android.content.res.Resources.getSystem().getDisplayMetrics().density);
        paint.setColor(0xffffffff);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    public void setRotatedColor(int color) {
    }

    /**
     * In this stub, animated is ignored and every rotation below 1 draws the plain arrow, whereas
     * the messenger's drawable morphs between arrow and cross.
     */
    public void setRotation(float value, boolean animated) {
        rotation = value;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        float d = android.content.res.Resources.getSystem().getDisplayMetrics().density;
        float cx = getBounds().exactCenterX();
        float cy = getBounds().exactCenterY();
        float s = 8 * d;
        if (alwaysClose || rotation == 1f) {
            canvas.drawLine(cx - s, cy - s, cx + s, cy + s, paint);
            canvas.drawLine(cx - s, cy + s, cx + s, cy - s, paint);
        } else {
            canvas.drawLine(cx - s, cy, cx + s, cy, paint);
            canvas.drawLine(cx - s, cy, cx - s / 2 + 1, cy - s / 2 - 1, paint);
            canvas.drawLine(cx - s, cy, cx - s / 2 + 1, cy + s / 2 + 1, paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) (24 * android.content.res.Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    public int getIntrinsicHeight() {
        return getIntrinsicWidth();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }
}
