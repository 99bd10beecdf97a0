// Stand-in for the messenger core's BackgroundGradientDrawable: a wallpaper gradient (a framework GradientDrawable) (see README).
package org.telegram.ui.Components;

import android.graphics.drawable.GradientDrawable;

public class BackgroundGradientDrawable extends GradientDrawable {

    /** Stops a background render that was started for the drawable. */
    public interface Disposable {
        void dispose();
    }

    public BackgroundGradientDrawable(Orientation orientation, int[] colors) {
        super(orientation, colors);
    }

    public Disposable drawExactBoundsSize(android.graphics.Canvas canvas, android.view.View parent) {
        draw(canvas);
        return () -> {
        };
    }
}
