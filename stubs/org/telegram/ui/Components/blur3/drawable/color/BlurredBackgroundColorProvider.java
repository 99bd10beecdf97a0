// Stand-in for the messenger core's BlurredBackgroundColorProvider: the colours of a glass background (see README).
package org.telegram.ui.Components.blur3.drawable.color;

public interface BlurredBackgroundColorProvider {
    int getBackgroundColor();

    default int getShadowColor() {
        return 0x20000000;
    }

    default int getStrokeColorTop() {
        return 0;
    }

    default int getStrokeColorBottom() {
        return 0;
    }
}
