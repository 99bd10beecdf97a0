// Stand-in for the messenger core's SpeedLineParticles: short white lines drawn across a rectangle (a still picture of the speed effect) (see README).
package org.telegram.ui.Components.Premium;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Random;

public class SpeedLineParticles {

    /** The lines, placed once at random inside rect. */
    public static class Drawable {
        public final RectF rect = new RectF();
        public final RectF screenRect = new RectF();
        public float speedScale = 1f;
        private final int count;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float[] lines;

        public Drawable(int count) {
            this.count = count;
            paint.setColor(0x33ffffff);
            paint.setStrokeWidth(2);
        }

        public void init() {
            lines = new float[count * 4];
        }

        public void resetPositions() {
            if (lines == null) {
                init();
            }
            // Seeded with count, so each reset places the lines the same way, and speedScale never
            // moves them, unlike the core's drawable, which animates its lines.
            Random random = new Random(count);
            for (int i = 0; i < count; i++) {
                float x = rect.left + random.nextFloat() * rect.width();
                float y = rect.top + random.nextFloat() * rect.height();
                float length = 10 + random.nextFloat() * 30;
                lines[i * 4] = x;
                lines[i * 4 + 1] = y;
                lines[i * 4 + 2] = x + length;
                lines[i * 4 + 3] = y;
            }
        }

        public void onDraw(Canvas canvas) {
            if (lines != null) {
                canvas.drawLines(lines, paint);
            }
        }
    }
}
