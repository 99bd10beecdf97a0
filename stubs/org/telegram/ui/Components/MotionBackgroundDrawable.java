// Stand-in for the messenger core's MotionBackgroundDrawable: a four-colour wallpaper, drawn as a diagonal gradient (see README).
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class MotionBackgroundDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int[] colors = {0xffdbddbb, 0xff6ba587, 0xffd5d88d, 0xff88b884};

    public MotionBackgroundDrawable() {
    }

    /**
     * useSoftLight is ignored here; the core's drawable blends its four colours around moving
     * points, not as one diagonal gradient.
     */
    public MotionBackgroundDrawable(int c1, int c2, int c3, int c4, boolean useSoftLight) {
        colors = new int[]{c1, c2, c3, c4};
    }

    public int[] getColors() {
        return colors;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        paint.setShader(new LinearGradient(b.left, b.top, b.right, b.bottom, colors, null, Shader.TileMode.CLAMP));
        canvas.drawRect(b, paint);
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
