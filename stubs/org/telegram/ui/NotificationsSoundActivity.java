// Stand-in for the messenger core's NotificationsSoundActivity: only its tone row (radio, title, an icon button at its end) is used here (see README).
package org.telegram.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

public class NotificationsSoundActivity {

    /** A tone's row: a radio button, its title, and an icon (e.g. play) or progress at the end. */
    public static class ToneCell extends FrameLayout {

        private final RadioButton radioButton;
        private final TextView textView;
        private final ImageView rightIcon;
        private final ProgressBar progress;
        public Object item;
        private boolean needDivider;

        public ToneCell(Context context) {
            super(context);
            setWillNotDraw(false);
            radioButton = new RadioButton(context);
            radioButton.setClickable(false);
            radioButton.setFocusable(false);
            addView(radioButton, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT, 14, 0, 0, 0));
            textView = new TextView(context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            textView.setSingleLine(true);
            textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
            addView(textView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT, 61, 0, 64, 0));
            rightIcon = new ImageView(context);
            rightIcon.setScaleType(ImageView.ScaleType.CENTER);
            addView(rightIcon, LayoutHelper.createFrame(48, 48, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 8, 0));
            progress = new ProgressBar(context);
            progress.setVisibility(GONE);
            addView(progress, LayoutHelper.createFrame(24, 24, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 20, 0));
            setMinimumHeight(AndroidUtilities.dp(50));
        }

        public void setData(Object item, CharSequence text, int rightIconRes, boolean hasProgress, boolean isActiveRightIcon,
                            boolean isLocked, boolean isChecked, boolean divider) {
            this.item = item;
            textView.setText(text);
            radioButton.setChecked(isChecked && !isLocked);
            setAlpha(isLocked ? 0.6f : 1f);
            progress.setVisibility(hasProgress ? VISIBLE : GONE);
            rightIcon.setVisibility(hasProgress || rightIconRes == 0 ? GONE : VISIBLE);
            if (rightIconRes != 0) {
                rightIcon.setImageResource(rightIconRes);
            }
            rightIcon.setColorFilter(Theme.getColor(isActiveRightIcon ? Theme.key_windowBackgroundWhiteBlueIcon : Theme.key_windowBackgroundWhiteGrayIcon));
            needDivider = divider;
            invalidate();
        }

        /** Whether x (in the cell's coordinates) falls on the icon at the row's end. */
        public boolean isInRightIcon(float x) {
            if (rightIcon.getVisibility() != VISIBLE) {
                return false;
            }
            return LocaleController.isRTL ? x <= rightIcon.getRight() : x >= rightIcon.getLeft();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (needDivider) {
                canvas.drawLine(AndroidUtilities.dp(61), getHeight() - 1, getWidth(), getHeight() - 1, Theme.dividerPaint);
            }
        }
    }
}
