// Stand-in for the messenger core's FireworksOverlay: a view over the whole window that shows fireworks for a moment after start() (the dots of FireworksEffect, no particle engine) (see README).
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public class FireworksOverlay extends View {

    private static final long DURATION = 2000;

    private final FireworksEffect effect = new FireworksEffect();
    private boolean started;
    private final Runnable finish = () -> {
        started = false;
        setVisibility(GONE);
    };

    public FireworksOverlay(Context context) {
        super(context);
        setVisibility(GONE);
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        started = true;
        setVisibility(VISIBLE);
        invalidate();
        removeCallbacks(finish);
        postDelayed(finish, DURATION);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (started) {
            effect.onDraw(this, canvas);
        }
    }
}
