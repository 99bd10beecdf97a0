// Stand-in for the messenger core's LoadingDrawable: a rounded placeholder block in a loading colour (a still shimmer) (see README).
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import org.telegram.ui.ActionBar.Theme;

public class LoadingDrawable extends Drawable {

    protected final Theme.ResourcesProvider resourcesProvider;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path path;
    private boolean disappearing;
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
        // Only the first colour is used here; the core's drawable shimmers between both colours
        // and strokes its edge with the stroke colours.
        paint.setColor(color1);
    }

    public void setColors(int color1, int color2, int strokeColor1, int strokeColor2) {
        paint.setColor(color1);
    }

    public void setRadiiDp(int radiusDp) {
        setRadiiDp((float) radiusDp);
    }

    public void setRadiiDp(float radiusDp) {
        radius = radiusDp * android.content.res.Resources.getSystem().getDisplayMetrics().density;
    }

    public void setAppearByGradient(boolean value) {
    }

    public void reset() {
    }

    public void disappear() {
        disappearing = true;
        invalidateSelf();
    }

    public boolean isDisappeared() {
        // Always false here, even after disappear(); the core's drawable reports true once its
        // fade-out has finished.
        return false;
    }

    public boolean isDisappearing() {
        return disappearing;
    }

    public void resetDisappear() {
        disappearing = false;
    }

    public void setSingleCycleDuration(int durationMs) {
    }

    public void setGradientScale(float scale) {
    }

    /** Draws along {@code path} instead of the rounded bounds. */
    public void usePath(Path path) {
        this.path = path;
    }

    public void setBounds(RectF bounds) {
        setBounds((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);
    }

    @Override
    public void draw(Canvas canvas) {
        rect.set(getBounds());
        Path p = path;
        if (p == null) {
            p = new Path();
            p.addRoundRect(rect, radius, radius, Path.Direction.CW);
        }
        drawContent(canvas, p);
    }

    protected void drawContent(Canvas canvas, Path path) {
        // Once disappearing, nothing is drawn at once; the core's drawable fades the block out
        // instead.
        if (disappearing) return;
        canvas.drawPath(path, paint);
        strokePaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, strokePaint);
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
