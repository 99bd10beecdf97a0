// Stand-in for the messenger core's RadioCell: a settings row with a title and a radio button at its end (see README).
package org.telegram.ui.Cells;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

public class RadioCell extends FrameLayout {

    private final TextView textView;
    private final RadioButton radioButton;
    private boolean needDivider;

    public RadioCell(Context context) {
        this(context, null);
    }

    public RadioCell(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        setWillNotDraw(false);
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setSingleLine(true);
        textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        addView(textView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT, 23, 0, 61, 0));
        radioButton = new RadioButton(context);
        radioButton.setClickable(false);
        radioButton.setFocusable(false);
        addView(radioButton, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 18, 0));
        setMinimumHeight(AndroidUtilities.dp(50));
    }

    public void setText(String text, boolean checked, boolean divider) {
        textView.setText(text);
        radioButton.setChecked(checked);
        needDivider = divider;
        invalidate();
    }

    /** An icon (e.g. a lock) drawn in the radio button's place; null restores the button. */
    public void setRadioIcon(Drawable icon) {
        radioButton.setButtonDrawable(icon);
        if (icon == null) {
            radioButton.setButtonDrawable(android.R.drawable.btn_radio);
        }
    }

    public void setChecked(boolean checked, boolean animated) {
        // animated is ignored and the button flips at once; the messenger's cell animates the
        // change when it is true.
        radioButton.setChecked(checked);
    }

    public boolean isChecked() {
        return radioButton.isChecked();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (needDivider) {
            canvas.drawLine(AndroidUtilities.dp(20), getHeight() - 1, getWidth(), getHeight() - 1, Theme.dividerPaint);
        }
    }
}
