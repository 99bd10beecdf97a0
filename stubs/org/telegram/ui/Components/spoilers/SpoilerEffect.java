// Stand-in for the messenger core's SpoilerEffect: one hidden (spoiler) text range, drawn as a grey block until revealed; no particles (see README).
package org.telegram.ui.Components.spoilers;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spanned;
import android.view.View;

import org.telegram.ui.Components.TextStyleSpan;

import java.util.List;
import java.util.Stack;

public class SpoilerEffect extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean suppressed;

    public SpoilerEffect() {
        paint.setColor(0xff9e9e9e);
    }

    /** Makes one effect per spoiler run of the layout's text, reusing effects from the pool. */
    public static void addSpoilers(View view, Layout layout, Stack<SpoilerEffect> pool, List<SpoilerEffect> spoilers) {
        if (layout == null || !(layout.getText() instanceof Spanned)) {
            return;
        }
        Spanned text = (Spanned) layout.getText();
        for (TextStyleSpan span : text.getSpans(0, text.length(), TextStyleSpan.class)) {
            if (!span.isSpoiler()) {
                continue;
            }
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            int line = layout.getLineForOffset(start);
            int left = (int) layout.getPrimaryHorizontal(start);
            int right = (int) layout.getPrimaryHorizontal(end);
            if (right <= left) {
                right = (int) layout.getLineRight(line);
            }
            SpoilerEffect effect = pool == null || pool.isEmpty() ? new SpoilerEffect() : pool.pop();
            // A spoiler run gets one block, from its first line's top to its last line's bottom;
            // the messenger core splits a run over several lines into one effect per line.
            effect.setBounds(left, layout.getLineTop(line), right, layout.getLineBottom(layout.getLineForOffset(end)));
            spoilers.add(effect);
        }
        if (view != null) {
            view.invalidate();
        }
    }

    /**
     * The flag is only stored and draw ignores it; the messenger core's effect pauses its particle
     * updates while this is set.
     */
    public void setSuppressUpdates(boolean suppressed) {
        this.suppressed = suppressed;
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        canvas.drawRect(b, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(android.graphics.ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return android.graphics.PixelFormat.TRANSLUCENT;
    }
}
