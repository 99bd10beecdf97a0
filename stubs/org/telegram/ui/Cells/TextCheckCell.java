// Stand-in for the messenger core's TextCheckCell: a settings row with a title, an optional value line and a switch (see README).
package org.telegram.ui.Cells;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

public class TextCheckCell extends FrameLayout {

    private final Theme.ResourcesProvider resourcesProvider;
    private final TextView textView;
    private final TextView valueTextView;
    private final Switch checkBox;
    private android.graphics.drawable.Drawable plainThumb;
    private boolean needDivider;
    private boolean drawSwitchDivider;
    private int type;

    public TextCheckCell(Context context) {
        this(context, null);
    }

    public TextCheckCell(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        setWillNotDraw(false);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        texts.addView(textView);
        valueTextView = new TextView(context);
        valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        valueTextView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider));
        valueTextView.setVisibility(GONE);
        texts.addView(valueTextView);
        addView(texts, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT, 21, 12, 70, 12));
        checkBox = new Switch(context);
        checkBox.setClickable(false);
        checkBox.setFocusable(false);
        addView(checkBox, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 16, 0));
        setMinimumHeight(AndroidUtilities.dp(50));
    }

    /** 1 is the feature toggle at a list's top: a bold title on a coloured background. */
    public void setType(int type) {
        this.type = type;
        textView.setTypeface(type == 1 ? AndroidUtilities.bold() : null);
        if (type == 1) {
            setBackgroundColor(Theme.getColor(checkBox.isChecked() ? Theme.key_windowBackgroundChecked : Theme.key_windowBackgroundUnchecked, resourcesProvider));
        }
    }

    public void setTextAndCheck(CharSequence text, boolean checked, boolean divider) {
        textView.setText(text);
        valueTextView.setVisibility(GONE);
        setChecked(checked);
        needDivider = divider;
        invalidate();
    }

    public void setTextAndValueAndCheck(CharSequence text, CharSequence value, boolean checked, boolean multiline, boolean divider) {
        textView.setText(text);
        valueTextView.setText(value);
        valueTextView.setVisibility(VISIBLE);
        valueTextView.setSingleLine(!multiline);
        setChecked(checked);
        needDivider = divider;
        invalidate();
    }

    /** 0: the switch's own thumb, without an icon. */
    public void setCheckBoxIcon(int iconResId) {
        if (plainThumb == null) plainThumb = checkBox.getThumbDrawable();
        checkBox.setThumbDrawable(iconResId == 0 ? plainThumb : getContext().getDrawable(iconResId));
    }

    public void setShouldDrawSwitchDivider(boolean draw) {
        drawSwitchDivider = draw;
        invalidate();
    }

    /** Whether x (in the cell's coordinates) falls on the switch's side of the row. */
    public boolean isInSwitch(float x) {
        int edge = checkBox.getLeft() - AndroidUtilities.dp(16);
        return LocaleController.isRTL ? x <= checkBox.getRight() + AndroidUtilities.dp(16) : x >= edge;
    }

    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
        if (type == 1) {
            setBackgroundColor(Theme.getColor(checked ? Theme.key_windowBackgroundChecked : Theme.key_windowBackgroundUnchecked, resourcesProvider));
        }
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public void toggleCheckBox() {
        setChecked(!isChecked());
    }

    /** Fades the row's background to the given colour. */
    public void setBackgroundColorAnimated(boolean checked, int color) {
        int from = getBackground() instanceof android.graphics.drawable.ColorDrawable ? ((android.graphics.drawable.ColorDrawable) getBackground()).getColor() : color;
        ValueAnimator animator = ValueAnimator.ofArgb(from, color);
        animator.addUpdateListener(a -> setBackgroundColor((int) a.getAnimatedValue()));
        animator.setDuration(240);
        animator.start();
    }

    public TextView getTextView() {
        return textView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawSwitchDivider) {
            int x = checkBox.getLeft() - AndroidUtilities.dp(12);
            canvas.drawRect(x, AndroidUtilities.dp(12), x + Math.max(1, AndroidUtilities.dp(1) / 2), getHeight() - AndroidUtilities.dp(12), Theme.dividerPaint);
        }
        if (needDivider) {
            canvas.drawLine(AndroidUtilities.dp(20), getHeight() - 1, getWidth(), getHeight() - 1, Theme.dividerPaint);
        }
    }
}
