// Stand-in for the messenger core's ViewPositionWatcher: gives a view's position relative to a root view (see README).
package org.telegram.ui.Components.chat;

import android.graphics.PointF;
import android.view.View;

public class ViewPositionWatcher {

    private final View rootView;

    public ViewPositionWatcher(View rootView) {
        this.rootView = rootView;
    }

    public View getRootView() {
        return rootView;
    }

    /** The view's offset from the root, through its parents. */
    public static boolean computeCoordinatesInParent(View view, View parent, PointF out) {
        float x = 0, y = 0;
        View v = view;
        while (v != null && v != parent) {
            x += v.getX();
            y += v.getY();
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        out.set(x, y);
        return v == parent;
    }
}
