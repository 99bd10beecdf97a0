// Stand-in for the messenger core's RadioColorCell: a radio button and its label, a row of a choice dialog (see README).
package org.telegram.ui.Cells;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

public class RadioColorCell extends FrameLayout {

    private final RadioButton radioButton;
    private final TextView textView;

    public RadioColorCell(Context context) {
        this(context, null);
    }

    public RadioColorCell(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        radioButton = new RadioButton(context);
        radioButton.setClickable(false);
        radioButton.setFocusable(false);
        addView(radioButton, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT, 14, 0, 0, 0));
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setTextColor(Theme.getColor(Theme.key_dialogTextBlack, resourcesProvider));
        addView(textView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT, 61, 0, 21, 0));
        setMinimumHeight(AndroidUtilities.dp(50));
    }

    public void setCheckColor(int uncheckedColor, int checkedColor) {
        radioButton.setButtonTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{checkedColor, uncheckedColor}));
    }

    public void setTextAndValue(CharSequence text, boolean checked) {
        textView.setText(text);
        radioButton.setChecked(checked);
    }

    public void setChecked(boolean checked, boolean animated) {
        // animated is ignored here and the check changes at once; the messenger's cell passes it
        // on to animate the radio button.
        radioButton.setChecked(checked);
    }

    public boolean isChecked() {
        return radioButton.isChecked();
    }

    /** An icon (e.g. a lock) drawn in the radio button's place. */
    public void setRadioIcon(Drawable icon) {
        radioButton.setButtonDrawable(icon);
    }
}
