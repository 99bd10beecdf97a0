// Stand-in for the messenger core's SnowflakesEffect: snow falling over a view, drawn frame by frame as the app's other decoration effects are (white dots drifting down; round ones for the snowfall, larger ones for the flakes). Unless forced, it stops while the battery saver is on (see README).
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.dalsaLix.model.common.ChatEffectType;
import com.dalsaLix.ui.common.effects.base.DecorationEffect;

import org.telegram.messenger.LiteMode;
import org.telegram.ui.ActionBar.Theme;

public class SnowflakesEffect extends DecorationEffect {

    private static final int COUNT = 40;

    /** Shows even while the battery saver would stop it. */
    public boolean isForceActive;
    private final int viewType;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int colorKey = -1;
    private final long startTime = System.currentTimeMillis();

    /** viewType 1 is the snowfall, 0 the flakes. */
    public SnowflakesEffect(int viewType) {
        super(viewType == 1 ? ChatEffectType.SNOWFALL : ChatEffectType.SNOWFLAKES, null);
        this.viewType = viewType;
    }

    /** The theme colour of the snow (white when not set). */
    public void setColorKey(int key) {
        colorKey = key;
    }

    @Override
    public void onDraw(View parent, Canvas canvas) {
        if (parent == null || canvas == null || !isForceActive && LiteMode.isPowerSaverApplied()) {
            return;
        }
        paint.setColor(colorKey >= 0 ? Theme.getColor(colorKey) : 0xffffffff);
        paint.setAlpha(200);
        float density = parent.getResources().getDisplayMetrics().density;
        float radius = (viewType == 1 ? 1.5f : 2.5f) * density;
        int width = parent.getWidth();
        int height = parent.getHeight();
        long time = System.currentTimeMillis() - startTime;
        for (int i = 0; i < COUNT; i++) {
            // Each flake has its own column and speed; it falls through the view and starts again at the top.
            float x = ((i * 7919L) % 1000) / 1000f * width;
            float speed = (20 + (i * 31) % 40) * density;
            float y = ((i * 104729L) % 1000) / 1000f * height + time / 1000f * speed;
            canvas.drawCircle(x, height > 0 ? y % height : 0, radius, paint);
        }
        parent.invalidate();
    }
}
