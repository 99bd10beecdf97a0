/*
 * Builds the card face outline as a clockwise rounded rectangle whose horizontal and vertical
 * corner radii scale separately with width and height.
 */
package org.telegram.ui.Wallet;

import android.graphics.Path;

abstract class WalletCardGeometry {
    static void setFacePath(Path path, float width, float height) {
        path.rewind();
        path.addRoundRect(0f, 0f, width, height, radiusX(width), radiusY(height), Path.Direction.CW);
    }

    static float radiusX(float width) {
        return width * 0.15f / 2f;
    }

    static float radiusY(float height) {
        return height * 0.15f / 1.212122f;
    }
}
