// Stand-in for the messenger core's NumberPicker: a wheel of numbers (the framework NumberPicker) with a formatter and themed text (see README).
package org.telegram.ui.Components;

import android.content.Context;

import org.telegram.ui.ActionBar.Theme;

public class NumberPicker extends android.widget.NumberPicker {

    private Formatter formatter;

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        setTextColor(Theme.getColor(Theme.key_dialogTextBlack, resourcesProvider));
    }

    public void setItemCount(int count) {
    }

    public void setValuesRange(int min, int max) {
        setMinValue(min);
        setMaxValue(max);
        refreshWheelDisplay();
    }

    @Override
    public void setFormatter(Formatter formatter) {
        this.formatter = formatter;
        super.setFormatter(formatter);
    }

    /** Redraws the labels, for a formatter whose text depends on outside state. */
    public void refreshWheelDisplay() {
        super.setFormatter(null);
        super.setFormatter(formatter);
        invalidate();
    }
}
