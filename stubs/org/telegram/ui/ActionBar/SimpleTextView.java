// Stand-in for the messenger core's SimpleTextView: a one-line text view (see README).
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A single-line, end-ellipsized TextView whose setText(value, force) always returns true, while
 * the core's returns false for unchanged text.
 */
public class SimpleTextView extends TextView {

    public SimpleTextView(Context context) {
        super(context);
        setSingleLine(true);
        setEllipsize(android.text.TextUtils.TruncateAt.END);
    }

    @Override
    public void setTextSize(float sizeDp) {
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
    }

    public void setTextSize(int sizeDp) {
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
    }

    public boolean setText(CharSequence value, boolean force) {
        super.setText(value);
        return true;
    }

    public void setRightDrawable(int resId) {
        setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, resId, 0);
    }

    public void setLeftDrawable(int resId) {
        setCompoundDrawablesRelativeWithIntrinsicBounds(resId, 0, 0, 0);
    }

    public void setTypeface(android.graphics.Typeface typeface) {
        super.setTypeface(typeface);
    }
}
