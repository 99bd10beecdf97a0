// Stand-in for the messenger core's SessionBottomSheet: only its detail row (icon, value, description) is used here (see README).
package org.telegram.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Unlike the messenger core's SessionBottomSheet, which is itself a bottom sheet that shows one
 * session's details, this stub extends nothing and only holds the ItemView row.
 */
public class SessionBottomSheet {

    /** A details row: an icon, the value and a description under it. */
    public static class ItemView extends FrameLayout {

        public final ImageView iconView;
        public final TextView valueText;
        public final TextView descriptionText;
        public boolean needDivider;
        /** The toggle on the row's end, when the row was made with one. */
        public final org.telegram.ui.Components.Switch switchView;

        public ItemView(Context context, boolean needSwitch) {
            super(context);
            setWillNotDraw(false);
            iconView = new ImageView(context);
            addView(iconView, LayoutHelper.createFrame(28, 28, Gravity.CENTER_VERTICAL | Gravity.LEFT, 16, 0, 0, 0));
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            valueText = new TextView(context);
            valueText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            valueText.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
            texts.addView(valueText);
            descriptionText = new TextView(context);
            descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            descriptionText.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText));
            texts.addView(descriptionText);
            addView(texts, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT, 64, 8, needSwitch ? 72 : 16, 8));
            if (needSwitch) {
                switchView = new org.telegram.ui.Components.Switch(context);
                switchView.setClickable(false);
                addView(switchView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 16, 0));
            } else {
                switchView = null;
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (needDivider) {
                canvas.drawLine(AndroidUtilities.dp(64), getHeight() - 1, getWidth(), getHeight() - 1, Theme.dividerPaint);
            }
        }
    }
}
