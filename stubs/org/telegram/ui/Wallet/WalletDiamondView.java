/*
 * Shows the diamond image, spinning about its vertical axis once every ten periods while unpaused.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.widget.ImageView;

import org.telegram.messenger.R;

/**
 * Stand-in for the wallet's 3D diamond: the still diamond image, turning about its vertical axis.
 */
public class WalletDiamondView extends ImageView {

    private int periodMs;
    private boolean paused;

    public WalletDiamondView(Context context, int sizeDp, boolean animated) {
        super(context);
        setImageResource(R.drawable.mini_gram_72);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void setContinuousRotation(int periodMs) {
        this.periodMs = periodMs;
        postInvalidateOnAnimation();
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        invalidate();
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        if (periodMs > 0 && !paused) {
            setRotationY(360f * (System.currentTimeMillis() % (periodMs * 10L)) / (periodMs * 10f));
            postInvalidateOnAnimation();
        }
        super.onDraw(canvas);
    }
}
