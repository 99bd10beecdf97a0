// Stand-in for the messenger core's PremiumGradient: the premium colour gradient as a linear shader on a paint (see README).
package org.telegram.ui.Components.Premium;

import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import org.telegram.ui.ActionBar.Theme;

public class PremiumGradient {

    private static PremiumGradient instance;

    public final Paint mainGradientPaint;
    private final PremiumGradientTools mainGradient;

    public static PremiumGradient getInstance() {
        if (instance == null) {
            instance = new PremiumGradient(new PremiumGradientTools(Theme.key_premiumGradient1, Theme.key_premiumGradient2, Theme.key_premiumGradient3, Theme.key_premiumGradient4, -1));
        }
        return instance;
    }

    public static PremiumGradient createCustomInstance(PremiumGradientTools tools) {
        return new PremiumGradient(tools);
    }

    private PremiumGradient(PremiumGradientTools tools) {
        mainGradient = tools;
        mainGradientPaint = tools.paint;
    }

    public Paint getMainGradientPaint() {
        return mainGradientPaint;
    }

    public PremiumGradientTools getMainGradient() {
        return mainGradient;
    }

    public void updateMainGradientMatrix(int x, int y, int width, int height, float xOffset, float yOffset) {
        mainGradient.gradientMatrix(x, y, width, height, xOffset, yOffset);
    }

    /** Up to five colours (palette keys, read through the provider) spread along a line. */
    public static class PremiumGradientTools {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public float cx = 0.5f;
        public float cy = 0.5f;
        public float x1 = 0f;
        public float y1 = 1f;
        public float x2 = 1.5f;
        public float y2 = 0f;
        public boolean exactly;
        private final int[] colorKeys;
        private final Theme.ResourcesProvider resourcesProvider;
        private final Matrix matrix = new Matrix();

        public PremiumGradientTools(int colorKey1, int colorKey2, int colorKey3) {
            this(colorKey1, colorKey2, colorKey3, -1, -1, null);
        }

        public PremiumGradientTools(int colorKey1, int colorKey2, int colorKey3, int colorKey4) {
            this(colorKey1, colorKey2, colorKey3, colorKey4, -1, null);
        }

        public PremiumGradientTools(int colorKey1, int colorKey2, int colorKey3, int colorKey4, int colorKey5) {
            this(colorKey1, colorKey2, colorKey3, colorKey4, colorKey5, null);
        }

        public PremiumGradientTools(int colorKey1, int colorKey2, int colorKey3, int colorKey4, int colorKey5, Theme.ResourcesProvider resourcesProvider) {
            this.resourcesProvider = resourcesProvider;
            int count = colorKey5 != -1 ? 5 : colorKey4 != -1 ? 4 : 3;
            colorKeys = new int[count];
            int[] all = {colorKey1, colorKey2, colorKey3, colorKey4, colorKey5};
            System.arraycopy(all, 0, colorKeys, 0, count);
        }

        private int[] colors() {
            int[] colors = new int[colorKeys.length];
            for (int i = 0; i < colors.length; i++) {
                colors[i] = Theme.getColor(colorKeys[i], resourcesProvider);
            }
            return colors;
        }

        /** Spans the gradient over the given box, moved by the offsets. */
        public void gradientMatrix(int x, int y, int x1, int y1, float xOffset, float yOffset) {
            float width = x1 - x;
            float height = y1 - y;
            LinearGradient shader = new LinearGradient(
                    x + width * this.x1, y + height * this.y1,
                    x + width * this.x2, y + height * this.y2,
                    colors(), null, Shader.TileMode.CLAMP);
            matrix.reset();
            matrix.postTranslate(xOffset, yOffset);
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
        }
    }
}
