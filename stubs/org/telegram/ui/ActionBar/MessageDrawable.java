// Stand-in for the messenger core's MessageDrawable: a chat bubble, a rounded rectangle in the incoming or outgoing message colour (see README).
package org.telegram.ui.ActionBar;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Fills its bounds with a 16dp rounded rectangle in a fixed colour; type, selection and resources
 * provider are ignored, though the core's bubble draws by them.
 */
public class MessageDrawable extends Drawable {

    public static final int TYPE_TEXT = 0;
    public static final int TYPE_MEDIA = 1;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final boolean isOut;

    public MessageDrawable(int type, boolean out, boolean selected) {
        this(type, out, selected, null);
    }

    public MessageDrawable(int type, boolean out, boolean selected, Theme.ResourcesProvider resourcesProvider) {
        isOut = out;
        paint.setColor(out ? 0xffe1f8cb : 0xffffffff);
    }

    public boolean isOut() {
        return isOut;
    }

    @Override
    public void draw(Canvas canvas) {
        float r = 16 * android.content.res.Resources.getSystem().getDisplayMetrics().density;
        rect.set(getBounds());
        canvas.drawRoundRect(rect, r, r, paint);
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
