// Stand-in for the messenger core's VideoAds: its close button, which counts down before the cross that
// closes the ad becomes available (see README).
package org.telegram.messenger.video;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;

public class VideoAds {

    public static class CloseDrawable extends Drawable {

        private final View parentView;
        private final long countdownMs;
        private final long crossAfterMs;
        private long startTime;
        private long pausedAt;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();

        // crossAfterSeconds: when the cross shows; countdownSeconds: the ring's length; delay: before the countdown starts.
        public CloseDrawable(View parentView, int crossAfterSeconds, int countdownSeconds, long delay) {
            this.parentView = parentView;
            this.countdownMs = countdownSeconds * 1000L;
            this.crossAfterMs = crossAfterSeconds * 1000L;
            this.startTime = SystemClock.elapsedRealtime() + delay;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(AndroidUtilities.dp(2));
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(AndroidUtilities.dp(12));
            textPaint.setTypeface(AndroidUtilities.bold());
            setColor(0xffffffff);
        }

        private long elapsed() {
            long now = pausedAt != 0 ? pausedAt : SystemClock.elapsedRealtime();
            return Math.max(0, now - startTime);
        }

        public boolean isCrossAvailable() {
            return elapsed() >= crossAfterMs;
        }

        public void setColor(int color) {
            paint.setColor(color);
            textPaint.setColor(color);
            invalidateSelf();
        }

        public void setPaused(boolean paused) {
            if (paused && pausedAt == 0) {
                pausedAt = SystemClock.elapsedRealtime();
            } else if (!paused && pausedAt != 0) {
                startTime += SystemClock.elapsedRealtime() - pausedAt;
                pausedAt = 0;
                invalidateSelf();
            }
        }

        @Override
        public void draw(Canvas canvas) {
            android.graphics.Rect b = getBounds();
            float cx = b.exactCenterX();
            float cy = b.exactCenterY();
            float r = AndroidUtilities.dp(8);
            if (isCrossAvailable()) {
                canvas.drawLine(cx - r * .7f, cy - r * .7f, cx + r * .7f, cy + r * .7f, paint);
                canvas.drawLine(cx + r * .7f, cy - r * .7f, cx - r * .7f, cy + r * .7f, paint);
                return;
            }
            long elapsed = elapsed();
            float progress = countdownMs <= 0 ? 1f : Math.min(1f, elapsed / (float) countdownMs);
            rect.set(cx - r, cy - r, cx + r, cy + r);
            canvas.drawArc(rect, -90, 360 * (1f - progress), false, paint);
            long secondsLeft = (crossAfterMs - elapsed + 999) / 1000;
            canvas.drawText(String.valueOf(secondsLeft), cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
            if (pausedAt == 0) {
                invalidateSelf();
                if (parentView != null) {
                    parentView.invalidate();
                }
            }
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            textPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            textPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSPARENT;
        }

        @Override
        public int getIntrinsicWidth() {
            return AndroidUtilities.dp(24);
        }

        @Override
        public int getIntrinsicHeight() {
            return AndroidUtilities.dp(24);
        }
    }
}
