// Stand-in for the messenger core's TypefaceSpan: sets a typeface (and optionally a colour) on its text (see README).
package org.telegram.ui.Components;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class TypefaceSpan extends MetricAffectingSpan {

    private final Typeface typeface;
    private int color;

    public TypefaceSpan(Typeface typeface) {
        this.typeface = typeface;
    }

    /**
     * size is ignored here; the real span also sets that text size.
     */
    public TypefaceSpan(Typeface typeface, int size, int color) {
        this.typeface = typeface;
        this.color = color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        if (typeface != null) {
            p.setTypeface(typeface);
        }
    }

    @Override
    public void updateDrawState(TextPaint p) {
        if (typeface != null) {
            p.setTypeface(typeface);
        }
        if (color != 0) {
            p.setColor(color);
        }
    }
}
