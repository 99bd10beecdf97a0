package org.telegram.ui.Wallet;

import android.graphics.Bitmap;

import org.telegram.messenger.DispatchQueue;

/**
 * Stand-in for the sticker outliner: works on 288x288 ARGB frames. compose() keeps the frame and
 * rings its opaque shape with a white 3px edge; shadow() makes a soft dark copy of the shape.
 */
public class WalletStickerOutline {

    private static final int SIZE = 288, EDGE = 3;
    private static DispatchQueue queue;

    public static int lineBufferSize() {
        return SIZE;
    }

    public static synchronized DispatchQueue queue() {
        if (queue == null) queue = new DispatchQueue("walletStickerOutline");
        return queue;
    }

    /** Fills {@code alpha} with the frame's alpha grown by EDGE pixels, and {@code edge} with the outlined frame. */
    public static void compose(int[] src, int[] edge, int[] alpha, int[] line) {
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                int max = 0;
                for (int dy = -EDGE; dy <= EDGE && max < 255; dy++) {
                    final int yy = y + dy;
                    if (yy < 0 || yy >= SIZE) continue;
                    for (int dx = -EDGE; dx <= EDGE; dx++) {
                        final int xx = x + dx;
                        if (xx < 0 || xx >= SIZE || dx * dx + dy * dy > EDGE * EDGE) continue;
                        max = Math.max(max, src[yy * SIZE + xx] >>> 24);
                    }
                }
                line[x] = max;
            }
            for (int x = 0; x < SIZE; x++) {
                final int i = y * SIZE + x, a = src[i] >>> 24;
                alpha[i] = line[x];
                edge[i] = a == 255 ? src[i] : blendOver(src[i], (line[x] << 24) | 0xFFFFFF);
            }
        }
    }

    /** True when the outlined shape covers enough of the frame to cast a shadow. */
    public static boolean covered(int[] edge) {
        int opaque = 0;
        for (int c : edge) if ((c >>> 24) > 127) opaque++;
        return opaque > SIZE * SIZE / 50;
    }

    public static Bitmap shadow(int[] edge) {
        final int[] out = new int[SIZE * SIZE];
        for (int i = 0; i < out.length; i++) out[i] = ((edge[i] >>> 24) / 3) << 24;
        return Bitmap.createBitmap(out, SIZE, SIZE, Bitmap.Config.ARGB_8888);
    }

    private static int blendOver(int top, int bottom) {
        final int ta = top >>> 24, ba = bottom >>> 24;
        final int a = ta + ba * (255 - ta) / 255;
        if (a == 0) return 0;
        int out = a << 24;
        for (int s = 0; s < 24; s += 8) {
            final int c = (((top >> s) & 0xFF) * ta + ((bottom >> s) & 0xFF) * ba * (255 - ta) / 255) / a;
            out |= (c & 0xFF) << s;
        }
        return out;
    }
}
