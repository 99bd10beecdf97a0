// Stand-in for the messenger core's BlurredBackgroundDrawable: a rounded "glass" fill in its provider's colour (no real blur) (see README).
package org.telegram.ui.Components.blur3.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;

public class BlurredBackgroundDrawable extends Drawable {

    private final BlurredBackgroundColorProvider colorProvider;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int padding;
    private float radius;

    public BlurredBackgroundDrawable(BlurredBackgroundColorProvider colorProvider) {
        this.colorProvider = colorProvider;
    }

    public void setPadding(int padding) {
        this.padding = padding;
        invalidateSelf();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidateSelf();
    }

    public void updateColors() {
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        paint.setColor(colorProvider.getBackgroundColor());
        rect.set(getBounds());
        rect.inset(padding, padding);
        // Only a flat fill is drawn; the provider's shadow and stroke colours are never read here,
        // unlike the real drawable.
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
        return PixelFormat.TRANSLUCENT;
    }
}
