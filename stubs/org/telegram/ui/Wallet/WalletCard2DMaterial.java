/*
 * Paints the card flat: surface and depth fill with fixed blues or the style's backdrop edge tone,
 * and the QR slot is a faint top-right circle.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.DispatchQueue;

/**
 * Stand-in for the 2D card's material (textures, stars, QR and rim art): flat colours only.
 * It needs no assets, so it is always prepared.
 */
public class WalletCard2DMaterial {

    public static final DispatchQueue ASSET_QUEUE = new DispatchQueue("walletCardAssets");

    private final Runnable repaint;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int icon;
    private float rotationX, rotationY;

    public static boolean isPrepared(int icon) {
        return true;
    }

    public WalletCard2DMaterial(Context context, int icon, int variantIndex, Runnable repaint) {
        this.icon = icon;
        this.repaint = repaint;
    }

    public void setIcon(int icon) {
        if (this.icon != icon) {
            this.icon = icon;
            if (repaint != null) repaint.run();
        }
    }

    void updateDepthProjection(WalletCardProjection projection, int width, int height, boolean back) {
    }

    public void setRotation(float x, float y) {
        rotationX = x;
        rotationY = y;
    }

    public void drawSurface(Canvas canvas, float[] style) {
        canvas.drawColor(WalletGiftPalette.card2DEdgeTone(0xFF16ABF9, style));
    }

    public void drawDepth(Canvas canvas, float[] style) {
        canvas.drawColor(WalletGiftPalette.card2DEdgeTone(0xFF0A6FC0, style));
    }

    public void drawStars(Canvas canvas, boolean visible) {
    }

    public void drawQr(Canvas canvas) {
        paint.setColor(0x33FFFFFF);
        final float r = AndroidUtilities.dp(18);
        canvas.drawCircle(canvas.getWidth() - AndroidUtilities.dp(16) - r, AndroidUtilities.dp(16) + r, r, paint);
    }

    public void drawRim(Canvas canvas) {
    }
}
