// Stand-in for the messenger core's GLIconTextureView: the 3D premium star is not rendered (no GL engine); a plain star-coloured circle shows in its place (see README).
package org.telegram.ui.Components.Premium.GLIcon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.telegram.ui.ActionBar.Theme;

public class GLIconTextureView extends View {

    public final GLIconRenderer mRenderer = new GLIconRenderer();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GLIconTextureView(Context context, int style) {
        super(context);
        paint.setColor(Theme.getColor(Theme.key_premiumStarGradient1));
    }

    public void setBackgroundBitmap(Bitmap bitmap) {
    }

    public void startEnterAnimation(int angle, long delay) {
    }

    public void setPaused(boolean paused) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = Math.min(getWidth(), getHeight()) / 4f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, paint);
    }
}
