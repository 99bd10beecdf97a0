// Stand-in for the messenger core's WalletDiamondTextureView: no GL renderer here, so it reports a render error at once and its owner falls back to the still image (see README).
package org.telegram.ui.Components.Premium.GLIcon;

import android.content.Context;
import android.view.View;

public class WalletDiamondTextureView extends View {

    private final Runnable onFrame;
    private boolean paused = true;

    public WalletDiamondTextureView(Context context, Runnable onFrame) {
        this(context, onFrame, 0);
    }

    public WalletDiamondTextureView(Context context, Runnable onFrame, int style) {
        super(context);
        this.onFrame = onFrame;
        post(this::onRenderError);
    }

    /** Called when the surface can't render; the owner shows its fallback. */
    protected void onRenderError() {
    }

    public boolean isReady() {
        return false;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setPose(float yaw, float pitch, float scaleX, float scaleY) {
    }

    public void setPose(float yaw, float pitch, boolean moving, boolean userControl) {
    }

    public void onSurfaceTextureUpdated(android.graphics.SurfaceTexture surfaceTexture) {
    }
}
