package org.telegram.ui.Wallet;

import androidx.core.graphics.ColorUtils;

import org.telegram.tgnet.tl.TL_stars;

/**
 * Stand-in for the wallet's gift palette: blends the card's colours with a gift backdrop's.
 */
public class WalletGiftPalette {

    private static final int CARD = 0xFF088FEE;

    /** {@code base} recoloured towards the backdrop's centre and edge. */
    public static int surface(int base, int center, int edge) {
        final float lightness = ColorUtils.calculateLuminance(base) > 0.3 ? 0.35f : 0.65f;
        return ColorUtils.blendARGB(center, edge, lightness) | 0xFF000000;
    }

    /** A number colour that reads on the backdrop: the pattern colour, darkened on light edges. */
    public static int cardNumberColor(int patternColor, int edgeColor) {
        final int color = patternColor | 0xFF000000;
        return ColorUtils.calculateLuminance(edgeColor | 0xFF000000) > 0.5 ? ColorUtils.blendARGB(color, 0xFF000000, 0.4f) : color;
    }

    /** The card's edge tone for a packed style: the shown backdrop's edge, or {@code base} without one. */
    public static int card2DEdgeTone(int base, float[] style) {
        if (style == null || style.length < 18 || style[14] == 0) return base;
        return 0xFF000000 | ((int) (style[15] * 255) << 16) | ((int) (style[16] * 255) << 8) | (int) (style[17] * 255);
    }

    /** The card's colour as RGB floats, from the backdrop's centre or the plain card colour. */
    public static float[] of(TL_stars.starGiftAttributeBackdrop backdrop) {
        return rgb(backdrop == null ? CARD : surface(CARD, backdrop.center_color, backdrop.edge_color));
    }

    /** Slots 10 + 4 * slot: a presence flag and the backdrop's edge colour as RGB. */
    public static void putBackdrop(float[] style, int slot, TL_stars.starGiftAttributeBackdrop backdrop) {
        final int at = 10 + slot * 4;
        style[at] = backdrop == null ? 0 : 1;
        final float[] edge = rgb(backdrop == null ? CARD : backdrop.edge_color);
        System.arraycopy(edge, 0, style, at + 1, 3);
    }

    private static float[] rgb(int color) {
        return new float[] {((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f, (color & 0xFF) / 255f};
    }
}
