// Stand-in for the messenger core's StoryEntry: only its background helper is used here (see README).
package org.telegram.ui.Stories.recorder;

import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class StoryEntry {

    /** Draws the drawable over a w×h area; a bitmap is scaled to cover it, centred. */
    public static void drawBackgroundDrawable(Canvas canvas, Drawable drawable, int w, int h) {
        if (drawable == null) {
            return;
        }
        int dw = drawable.getIntrinsicWidth();
        int dh = drawable.getIntrinsicHeight();
        if (drawable instanceof BitmapDrawable && dw > 0 && dh > 0) {
            float scale = Math.max(w / (float) dw, h / (float) dh);
            int sw = (int) Math.ceil(dw * scale);
            int sh = (int) Math.ceil(dh * scale);
            int x = (w - sw) / 2;
            int y = (h - sh) / 2;
            drawable.setBounds(x, y, x + sw, y + sh);
        } else {
            drawable.setBounds(0, 0, w, h);
        }
        drawable.draw(canvas);
    }
}
