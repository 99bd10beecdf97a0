package org.telegram.ui.QrShare;

import android.graphics.Canvas;
import android.graphics.RenderNode;
import android.os.Build;
import android.view.RoundedCorner;
import android.view.View;
import android.view.WindowInsets;

/**
 * Stand-in for the QR screens' render helpers: draws a RenderNode (API 29+, passed as Object so
 * older devices never load the class) and reads the screen's corner radius.
 */
public final class QrRender {

    public static boolean hasEffects() {
        return Build.VERSION.SDK_INT >= 31;
    }

    public static boolean hasDisplayList(Object node) {
        return Build.VERSION.SDK_INT >= 29 && node instanceof RenderNode && ((RenderNode) node).hasDisplayList();
    }

    public static void setAlpha(Object node, float alpha) {
        if (Build.VERSION.SDK_INT >= 29 && node instanceof RenderNode) ((RenderNode) node).setAlpha(alpha);
    }

    public static void draw(Canvas canvas, Object node) {
        if (Build.VERSION.SDK_INT >= 29 && node instanceof RenderNode && canvas.isHardwareAccelerated()) canvas.drawRenderNode((RenderNode) node);
    }

    /** The display's top-left corner radius in pixels, 0 when unknown. */
    public static float screenCornerRadius(View view) {
        if (Build.VERSION.SDK_INT < 31) return 0;
        final WindowInsets insets = view.getRootWindowInsets();
        final RoundedCorner corner = insets == null ? null : insets.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT);
        return corner == null ? 0 : corner.getRadius();
    }
}
