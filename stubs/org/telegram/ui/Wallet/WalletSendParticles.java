/*
 * sent() records a point and a start time. draw() then paints twelve dots that spread to 40dp and
 * fade over 600 ms.
 */
package org.telegram.ui.Wallet;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;

import org.telegram.messenger.AndroidUtilities;

/**
 * Stand-in for the "sent" particle burst: a ring of dots flying out from a point for 600 ms.
 */
public class WalletSendParticles {

    private static final long DURATION = 600;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float x, y;
    private long start = -1;

    public WalletSendParticles() {
        paint.setColor(0xFF16ABF9);
    }

    public void sent(float x, float y) {
        this.x = x;
        this.y = y;
        start = SystemClock.elapsedRealtime();
    }

    public boolean isActive() {
        return start >= 0 && SystemClock.elapsedRealtime() - start < DURATION;
    }

    public void draw(Canvas canvas) {
        if (!isActive()) return;
        final float t = (SystemClock.elapsedRealtime() - start) / (float) DURATION;
        paint.setAlpha((int) (255 * (1f - t)));
        final float r = AndroidUtilities.dp(40) * t;
        for (int i = 0; i < 12; i++) {
            final double a = Math.PI * 2 * i / 12;
            canvas.drawCircle(x + (float) Math.cos(a) * r, y + (float) Math.sin(a) * r, AndroidUtilities.dp(2), paint);
        }
    }

    public void clear() {
        start = -1;
    }
}
