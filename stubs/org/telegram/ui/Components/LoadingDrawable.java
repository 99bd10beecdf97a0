// Stand-in for the messenger core's LoadingDrawable: a rounded placeholder block in a loading colour (a still shimmer) (see README).
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import org.telegram.ui.ActionBar.Theme;

public class LoadingDrawable extends Drawable {

    protected final Theme.ResourcesProvider resourcesProvider;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float radius;

    public LoadingDrawable() {
        this(null);
    }

    public LoadingDrawable(Theme.ResourcesProvider resourcesProvider) {
        this.resourcesProvider = resourcesProvider;
        paint.setColor(Theme.multAlpha(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider), 0.1f));
    }

    public void setColors(int color1, int color2) {
        paint.setColor(color1);
    }

    public void setColors(int color1, int color2, int strokeColor1, int strokeColor2) {
        paint.setColor(color1);
    }

    public void setRadiiDp(float radiusDp) {
        radius = radiusDp * android.content.res.Resources.getSystem().getDisplayMetrics().density;
    }

    public void setAppearByGradient(boolean value) {
    }

    public void reset() {
    }

    public void disappear() {
    }

    public boolean isDisappeared() {
        return false;
    }

    @Override
    public void draw(Canvas canvas) {
        rect.set(getBounds());
        canvas.drawRoundRect(rect, radius, radius, paint);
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
