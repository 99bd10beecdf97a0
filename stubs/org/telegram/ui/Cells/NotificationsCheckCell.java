// Stand-in for the messenger core's NotificationsCheckCell: a row with a title, a value line, an optional icon and a switch set apart by a line (see README).
package org.telegram.ui.Cells;

import android.content.Context;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

public class NotificationsCheckCell extends FrameLayout {

    private final TextView textView;
    private final TextView valueTextView;
    private final ImageView imageView;
    private final LinearLayout texts;
    private final Switch checkBox;
    private boolean needDivider;
    private boolean drawLine = true;

    public NotificationsCheckCell(Context context) {
        this(context, 21, 70, false, null);
    }

    public NotificationsCheckCell(Context context, int padding, int height, boolean withImage, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        setWillNotDraw(false);
        imageView = new ImageView(context);
        imageView.setColorFilter(Theme.getColor(Theme.key_windowBackgroundWhiteGrayIcon, resourcesProvider));
        imageView.setVisibility(GONE);
        addView(imageView, LayoutHelper.createFrame(24, 24, Gravity.CENTER_VERTICAL | Gravity.LEFT, 20, 0, 0, 0));
        texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        texts.addView(textView);
        valueTextView = new TextView(context);
        valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        valueTextView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider));
        texts.addView(valueTextView);
        addView(texts, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT, padding, 0, 80, 0));
        checkBox = new Switch(context);
        checkBox.setClickable(false);
        checkBox.setFocusable(false);
        addView(checkBox, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 16, 0));
        setMinimumHeight(AndroidUtilities.dp(height));
    }

    public void setTextAndValueAndCheck(CharSequence text, CharSequence value, boolean checked, boolean divider) {
        setTextAndValueAndIconAndCheck(text, value, 0, checked, 0, false, divider);
    }

    public void setTextAndValueAndIconAndCheck(CharSequence text, CharSequence value, int iconResId, boolean checked, int iconType, boolean multiline, boolean divider) {
        textView.setText(text);
        valueTextView.setText(value);
        valueTextView.setSingleLine(!multiline);
        valueTextView.setVisibility(value == null || value.length() == 0 ? GONE : VISIBLE);
        LayoutParams lp = (LayoutParams) texts.getLayoutParams();
        if (iconResId != 0) {
            imageView.setImageResource(iconResId);
            imageView.setVisibility(VISIBLE);
            lp.leftMargin = AndroidUtilities.dp(64);
        } else {
            imageView.setVisibility(GONE);
            lp.leftMargin = AndroidUtilities.dp(21);
        }
        texts.setLayoutParams(lp);
        checkBox.setChecked(checked);
        needDivider = divider;
        invalidate();
    }

    /** The line that sets the switch apart as its own tap target. */
    public void setDrawLine(boolean drawLine) {
        this.drawLine = drawLine;
        invalidate();
    }

    /** Whether x (in the cell's coordinates) falls on the switch's side of the line. */
    public boolean isInSwitch(float x) {
        int lineX = checkBox.getLeft() - AndroidUtilities.dp(14);
        return LocaleController.isRTL ? x <= checkBox.getRight() + AndroidUtilities.dp(14) : x >= lineX;
    }

    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public void toggleCheckBox() {
        checkBox.setChecked(!checkBox.isChecked());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (needDivider) {
            canvas.drawLine(AndroidUtilities.dp(20), getHeight() - 1, getWidth(), getHeight() - 1, Theme.dividerPaint);
        }
        if (drawLine) {
            int x = checkBox.getLeft() - AndroidUtilities.dp(14);
            canvas.drawRect(x, AndroidUtilities.dp(16), x + 2, getHeight() - AndroidUtilities.dp(16), Theme.dividerPaint);
        }
    }
}
