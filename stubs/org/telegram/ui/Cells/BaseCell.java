// Stand-in for the messenger core's BaseCell: the base of the chat list's and chat's drawn cells (see README).
package org.telegram.ui.Cells;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

public abstract class BaseCell extends ViewGroup {

    public BaseCell(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    /** Places the drawable at (x, y) with its own size. */
    public static void setDrawableBounds(Drawable drawable, float x, float y) {
        setDrawableBounds(drawable, (int) x, (int) y, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    public static void setDrawableBounds(Drawable drawable, int x, int y, int w, int h) {
        if (drawable != null) {
            drawable.setBounds(x, y, x + w, y + h);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
