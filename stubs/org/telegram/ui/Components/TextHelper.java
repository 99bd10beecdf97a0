// Stand-in for the messenger core's TextHelper: makes a themed TextView (see README).
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import org.telegram.ui.ActionBar.Theme;

public class TextHelper {

    public static TextView makeTextView(Context context, float textSizeDp, int colorKey, boolean bold) {
        return makeTextView(context, textSizeDp, colorKey, bold, null);
    }

    public static TextView makeTextView(Context context, float textSizeDp, int colorKey, boolean bold, Theme.ResourcesProvider resourcesProvider) {
        TextView textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeDp);
        textView.setTextColor(Theme.getColor(colorKey, resourcesProvider));
        if (bold) {
            textView.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return textView;
    }
}
