// Stand-in for the messenger core's RLottieImageView: an ImageView that shows a Lottie resource as a still placeholder (no animation engine here) (see README).
package org.telegram.ui.Components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RLottieImageView extends ImageView {

    private RLottieDrawable drawable;
    private boolean autoRepeat;

    /** Inflated from a layout. */
    public RLottieImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RLottieImageView(Context context) {
        super(context);
    }

    public void setAnimation(int resId, int w, int h) {
        setAnimation(resId, w, h, null);
    }

    public void setAnimation(int resId, int w, int h, int[] colorReplacement) {
        float d = getResources().getDisplayMetrics().density;
        drawable = new RLottieDrawable(resId, "" + resId, (int) (w * d), (int) (h * d), false, colorReplacement);
        drawable.setAutoRepeat(autoRepeat ? 1 : 0);
        setImageDrawable(drawable);
    }

    public void setAnimation(RLottieDrawable lottieDrawable) {
        drawable = lottieDrawable;
        setImageDrawable(lottieDrawable);
    }

    public RLottieDrawable getAnimatedDrawable() {
        return drawable;
    }

    public void setAutoRepeat(boolean repeat) {
        autoRepeat = repeat;
        if (drawable != null) {
            drawable.setAutoRepeat(repeat ? 1 : 0);
        }
    }

    public void setProgress(float progress) {
        if (drawable != null) {
            drawable.setProgress(progress);
        }
    }

    private Runnable onAnimationEndListener;

    /** Runs when a one-shot animation ends; the stand-in's still frame ends as soon as it plays. */
    public void setOnAnimationEndListener(Runnable listener) {
        onAnimationEndListener = listener;
    }

    public void playAnimation() {
        if (drawable != null) {
            drawable.start();
        }
        if (!autoRepeat && onAnimationEndListener != null) {
            post(onAnimationEndListener);
        }
    }

    public void stopAnimation() {
        if (drawable != null) {
            drawable.stop();
        }
    }

    public boolean isPlaying() {
        return drawable != null && drawable.isRunning();
    }

    public void clearAnimationDrawable() {
        drawable = null;
        setImageDrawable(null);
    }
}
