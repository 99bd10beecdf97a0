// Stand-in for the messenger core's OutlineTextContainerView: an outlined box around an edit text, with its hint as a label (see README).
package org.telegram.ui.Components;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.ui.ActionBar.Theme;

public class OutlineTextContainerView extends FrameLayout {

    private final Theme.ResourcesProvider resourcesProvider;
    private final TextView labelView;
    private EditText attachedEditText;
    private boolean forceUseCenter;

    public OutlineTextContainerView(Context context) {
        this(context, null);
    }

    public OutlineTextContainerView(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad / 2);
        labelView = new TextView(context);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        labelView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteHintText, resourcesProvider));
        addView(labelView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT, 0, -10, 0, 0));
        animateSelection(false, false);
    }

    public void setText(CharSequence text) {
        labelView.setText(text);
    }

    public void attachEditText(EditText editText) {
        attachedEditText = editText;
    }

    public void setForceForceUseCenter(boolean value) {
        forceUseCenter = value;
    }

    /** Focus colours the outline; the label shows while focused or filled. */
    public void animateSelection(boolean focused, boolean hasText) {
        int color = Theme.getColor(focused ? Theme.key_windowBackgroundWhiteBlueHeader : Theme.key_windowBackgroundWhiteHintText, resourcesProvider);
        android.graphics.drawable.GradientDrawable outline = new android.graphics.drawable.GradientDrawable();
        outline.setCornerRadius(6 * getResources().getDisplayMetrics().density);
        outline.setStroke((int) (focused ? 2 * getResources().getDisplayMetrics().density : getResources().getDisplayMetrics().density), color);
        setBackground(outline);
        labelView.setTextColor(color);
        labelView.setVisibility(focused || hasText ? VISIBLE : INVISIBLE);
    }

    /** 1 paints the outline and label in the error colour, 0 back in the normal ones. */
    public void animateError(float value) {
        // The error look switches at 0.5 instead of blending by value as the core's view does;
        // below it, the look is rebuilt from the attached field's focus and text.
        if (value > 0.5f) {
            int color = Theme.getColor(Theme.key_text_RedRegular, resourcesProvider);
            android.graphics.drawable.GradientDrawable outline = new android.graphics.drawable.GradientDrawable();
            outline.setCornerRadius(6 * getResources().getDisplayMetrics().density);
            outline.setStroke((int) (2 * getResources().getDisplayMetrics().density), color);
            setBackground(outline);
            labelView.setTextColor(color);
        } else {
            animateSelection(attachedEditText != null && attachedEditText.isFocused(), attachedEditText != null && attachedEditText.length() > 0);
        }
    }

    public void animateSelection(float value) {
        animateSelection(value > 0.5f, value > 0.5f);
    }
}
