// Stand-in for the messenger core's RLottieDrawable: no animation engine here; it draws the raw resource's placeholder colour as a still image of the given size (see README).
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;

public class RLottieDrawable extends Drawable {

    private int currentFrame;

    private final int width;
    private final int height;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean running;
    private boolean autoRepeat;
    private float progress;
    private View masterParent;

    public RLottieDrawable(int rawRes, String name, int w, int h) {
        this(rawRes, name, w, h, true, null);
    }

    /**
     * rawRes, name, startDecode and colorReplacement are ignored: nothing is decoded, unlike the
     * core's drawable, which loads and renders the Lottie animation from the raw resource.
     */
    public RLottieDrawable(int rawRes, String name, int w, int h, boolean startDecode, int[] colorReplacement) {
        width = w;
        height = h;
        paint.setColor(0xff8e8e93);
    }

    public RLottieDrawable(int rawRes, int w, int h) {
        this(rawRes, String.valueOf(rawRes), w, h);
    }

    public RLottieDrawable(int rawRes, int w, int h, boolean startDecode, int[] colorReplacement) {
        this(rawRes, String.valueOf(rawRes), w, h, startDecode, colorReplacement);
    }

    @Override
    public void draw(Canvas canvas) {
        android.graphics.Rect b = getBounds();
        float r = Math.min(b.width(), b.height()) / 2f;
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), r * 0.8f, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Only sets the flag: no frames advance, since draw always paints the same grey circle
     * whatever the frame or progress.
     */
    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public void setAutoRepeat(int value) {
        autoRepeat = value != 0;
    }

    public void setProgress(float value) {
        progress = value;
        invalidateSelf();
    }

    public float getProgress() {
        return progress;
    }

    public void setCurrentFrame(int frame) {
        currentFrame = frame;
        invalidateSelf();
    }

    public void setCurrentFrame(int frame, boolean async) {
        setCurrentFrame(frame);
    }

    public int getCurrentFrame() {
        return currentFrame;
    }

    public void setMasterParent(View view) {
        masterParent = view;
    }

    public void recycle() {
        running = false;
    }

    public void recycle(boolean uiThread) {
        recycle();
    }
}
