// Stand-in for the messenger core's CheckBoxCell: a row with a round check box before its text (see README).
package org.telegram.ui.Cells;

import android.content.Context;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.CheckBox2;
import org.telegram.ui.Components.LayoutHelper;

public class CheckBoxCell extends FrameLayout {

    public static final int TYPE_CHECK_BOX_DEFAULT = 1;

    private final TextView textView;
    private final TextView valueTextView;
    public final CheckBox2 checkBoxRound;
    private boolean needDivider;

    public CheckBoxCell(Context context, int type) {
        this(context, type, null);
    }

    public CheckBoxCell(Context context, int type, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        setWillNotDraw(false);
        // Every type gets the round check box in this stub. The messenger core's cell picks a
        // square or a round box according to the type.
        checkBoxRound = new CheckBox2(context, 21, resourcesProvider);
        addView(checkBoxRound, LayoutHelper.createFrame(22, 22, Gravity.CENTER_VERTICAL | Gravity.LEFT, 18, 0, 0, 0));
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setSingleLine(true);
        textView.setTextColor(Theme.getColor(type == 1 ? Theme.key_dialogTextBlack : Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        addView(textView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT, 56, 0, 60, 0));
        valueTextView = new TextView(context);
        valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        valueTextView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText, resourcesProvider));
        addView(valueTextView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 21, 0));
        setMinimumHeight(AndroidUtilities.dp(50));
    }

    public void setMultiline(boolean multiline) {
        textView.setSingleLine(!multiline);
        if (multiline) {
            textView.setPadding(0, AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8));
        }
    }

    public void setText(CharSequence text, String value, boolean checked, boolean divider) {
        setText(text, value, checked, divider, false);
    }

    public void setText(CharSequence text, String value, boolean checked, boolean divider, boolean animated) {
        textView.setText(text);
        valueTextView.setText(value);
        checkBoxRound.setChecked(checked, animated);
        needDivider = divider;
        invalidate();
    }

    public void setChecked(boolean checked, boolean animated) {
        checkBoxRound.setChecked(checked, animated);
    }

    public boolean isChecked() {
        return checkBoxRound.isChecked();
    }

    public void toggleCheckBox() {
        checkBoxRound.setChecked(!checkBoxRound.isChecked(), true);
    }

    public TextView getTextView() {
        return textView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (needDivider) {
            canvas.drawLine(AndroidUtilities.dp(56), getHeight() - 1, getWidth(), getHeight() - 1, Theme.dividerPaint);
        }
    }
}
