package org.telegram.ui.QrShare;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Stand-in for the glass sheen: a soft white gradient from the top edge down.
 */
public final class QrGlass {

    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public static void drawSheen(Canvas canvas, RectF rect, boolean dark, float alpha) {
        shade(rect, dark, alpha);
        canvas.drawRect(rect, paint);
    }

    public static void drawSheenRound(Canvas canvas, RectF rect, float radius, boolean dark, float alpha) {
        shade(rect, dark, alpha);
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    private static void shade(RectF rect, boolean dark, float alpha) {
        final int top = dark ? 0x14FFFFFF : 0x33FFFFFF;
        paint.setShader(new LinearGradient(0, rect.top, 0, rect.top + rect.height() / 2f, top, 0x00FFFFFF, Shader.TileMode.CLAMP));
        paint.setAlpha((int) (255 * Math.max(0, Math.min(1, alpha))));
    }
}
