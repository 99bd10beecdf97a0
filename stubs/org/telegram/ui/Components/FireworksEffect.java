// Stand-in for the messenger core's FireworksEffect: a few coloured dots drawn over a view (a still picture of the effect) (see README).
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.Random;

public class FireworksEffect {

    private static final int[] COLORS = {0xff2ca2f9, 0xff30bf56, 0xfffcb334, 0xfff05151};

    public float extraScale = 1f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public void onDraw(View parent, Canvas canvas) {
        if (parent == null || canvas == null) {
            return;
        }
        Random random = new Random(7);
        float d = parent.getResources().getDisplayMetrics().density * extraScale;
        for (int i = 0; i < 20; i++) {
            paint.setColor(COLORS[i % COLORS.length]);
            canvas.drawCircle(random.nextFloat() * parent.getWidth(), random.nextFloat() * parent.getHeight() / 2f, 2 * d, paint);
        }
    }
}
