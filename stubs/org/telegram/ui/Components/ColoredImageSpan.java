// Stand-in for the messenger core's ColoredImageSpan: an inline icon tinted with the text colour (or an override colour) (see README).
package org.telegram.ui.Components;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.style.ReplacementSpan;

public class ColoredImageSpan extends ReplacementSpan {

    private final int drawableRes;
    private Drawable drawable;
    private int size;
    private int overrideColor;

    public ColoredImageSpan(int drawableRes) {
        this.drawableRes = drawableRes;
    }

    public ColoredImageSpan(Drawable drawable) {
        this.drawableRes = 0;
        this.drawable = drawable;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setOverrideColor(int color) {
        overrideColor = color;
    }

    private int getSize(Paint paint) {
        return size != 0 ? size : (int) Math.abs(paint.getFontMetrics().ascent - paint.getFontMetrics().descent);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        return getSize(paint);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        if (drawable == null && drawableRes != 0) {
            try {
                drawable = org.telegram.messenger.ApplicationLoader.applicationContext.getDrawable(drawableRes);
            } catch (Resources.NotFoundException e) {
                return;
            }
        }
        if (drawable == null) {
            return;
        }
        int s = getSize(paint);
        int t = (top + bottom - s) / 2;
        drawable = drawable.mutate();
        drawable.setColorFilter(new PorterDuffColorFilter(overrideColor != 0 ? overrideColor : paint.getColor(), PorterDuff.Mode.SRC_IN));
        drawable.setBounds((int) x, t, (int) x + s, t + s);
        drawable.draw(canvas);
    }
}
