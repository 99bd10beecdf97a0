package org.telegram.ui.QrShare;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.telegram.messenger.AndroidUtilities;

/**
 * Stand-in for the glass rim: a thin light stroke over a darker one, sized by {@link RimTune}.
 */
public class RimPainter {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF tmp = new RectF();

    public RimPainter() {
        paint.setStyle(Paint.Style.STROKE);
    }

    public void draw(Canvas canvas, RectF rect, float radius, float inset, float alpha) {
        final float width = AndroidUtilities.dp(RimTune.v[0]);
        paint.setStrokeWidth(width);
        tmp.set(rect);
        tmp.inset(inset + width / 2f, inset + width / 2f);
        paint.setColor(0xFF000000);
        paint.setAlpha((int) (255 * RimTune.v[2] / 100f * alpha));
        canvas.drawRoundRect(tmp, radius, radius, paint);
        tmp.inset(width, width);
        paint.setColor(0xFFFFFFFF);
        paint.setAlpha((int) (255 * RimTune.v[1] / 100f * alpha));
        canvas.drawRoundRect(tmp, radius - width, radius - width, paint);
    }
}
