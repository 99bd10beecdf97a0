// Stand-in for the messenger core's ThemeDescription: which palette key paints which part of a view, re-applied on a theme change (see README).
package org.telegram.ui.ActionBar;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

public class ThemeDescription {

    public static final int FLAG_BACKGROUND = 1;
    public static final int FLAG_LINKCOLOR = 2;
    public static final int FLAG_TEXTCOLOR = 4;
    public static final int FLAG_IMAGECOLOR = 8;
    public static final int FLAG_CELLBACKGROUNDCOLOR = 16;
    public static final int FLAG_BACKGROUNDFILTER = 32;
    public static final int FLAG_AB_ITEMSCOLOR = 64;
    public static final int FLAG_AB_TITLECOLOR = 128;
    public static final int FLAG_AB_SELECTORCOLOR = 256;
    public static final int FLAG_HINTTEXTCOLOR = 1 << 23;
    public static final int FLAG_CURSORCOLOR = 1 << 24;
    public static final int FLAG_USEBACKGROUNDDRAWABLE = 1 << 17;
    public static final int FLAG_DRAWABLESELECTEDSTATE = 1 << 16;
    public static final int FLAG_LISTGLOWCOLOR = 1 << 25;

    /** Runs after the colours change. */
    public interface ThemeDescriptionDelegate {
        void didSetColor();

        default void onAnimationProgress(float progress) {
        }
    }

    public final View viewToInvalidate;
    public final int changeFlags;
    public final int currentKey;
    public final ThemeDescriptionDelegate delegate;
    public final Class[] listClasses;
    public final String[] listClassesFieldName;
    public final Paint[] paintToUpdate;
    public final Drawable[] drawablesToUpdate;

    public ThemeDescription(View view, int flags, int key) {
        this(view, flags, null, (Paint) null, null, null, key);
    }

    public ThemeDescription(View view, int flags, ThemeDescriptionDelegate delegate, int key) {
        this(view, flags, null, (Paint) null, null, delegate, key);
    }

    public ThemeDescription(View view, int flags, Class[] classes, Paint paint, Drawable[] drawables, ThemeDescriptionDelegate delegate, int key) {
        viewToInvalidate = view;
        changeFlags = flags;
        listClasses = classes;
        listClassesFieldName = null;
        paintToUpdate = paint != null ? new Paint[]{paint} : null;
        drawablesToUpdate = drawables;
        this.delegate = delegate;
        currentKey = key;
    }

    public ThemeDescription(View view, int flags, Class[] classes, String[] fieldNames, int key) {
        viewToInvalidate = view;
        changeFlags = flags;
        listClasses = classes;
        listClassesFieldName = fieldNames;
        paintToUpdate = null;
        drawablesToUpdate = null;
        delegate = null;
        currentKey = key;
    }

    /**
     * This stub ignores alpha, which the messenger's class keeps to override the colour's alpha.
     */
    public ThemeDescription(View view, int flags, Class[] classes, String[] fieldNames, Paint[] paint, Drawable[] drawables, int alpha, ThemeDescriptionDelegate delegate, int key) {
        viewToInvalidate = view;
        changeFlags = flags;
        listClasses = classes;
        listClassesFieldName = fieldNames;
        paintToUpdate = paint;
        drawablesToUpdate = drawables;
        this.delegate = delegate;
        currentKey = key;
    }

    public int getCurrentKey() {
        return currentKey;
    }

    /** Paints the view part that the flags name with the key's colour, then tells the delegate. */
    public void setColor(int color) {
        // Only FLAG_BACKGROUND and the given paints are coloured in this stub; the messenger's
        // ThemeDescription also acts on the other flags, such as text, image and list-cell colours
        // found through listClasses.
        if (viewToInvalidate != null && (changeFlags & FLAG_BACKGROUND) != 0 && listClasses == null) {
            viewToInvalidate.setBackgroundColor(color);
        }
        if (paintToUpdate != null) {
            for (Paint paint : paintToUpdate) {
                paint.setColor(color);
            }
        }
        if (delegate != null) {
            delegate.didSetColor();
        }
        if (viewToInvalidate != null) {
            viewToInvalidate.invalidate();
        }
    }
}
