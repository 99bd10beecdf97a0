// Stand-in for the messenger core's CodeHighlighting: only its Span, which marks a run of text as code of a language (set in monospace; no syntax colouring here) (see README).
package org.telegram.utils.code.highlight;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import org.telegram.ui.Components.TextStyleSpan;

public class CodeHighlighting {

    public static class Span extends MetricAffectingSpan {

        public final boolean smallerSize;
        public final int currentType;
        public final TextStyleSpan.TextStyleRun style;
        public final String lng;
        public final String code;

        public Span(boolean smallerSize, int type, TextStyleSpan.TextStyleRun style, String lng, String code) {
            this.smallerSize = smallerSize;
            this.currentType = type;
            this.style = style;
            this.lng = lng;
            this.code = code;
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            apply(paint);
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            apply(paint);
        }

        private void apply(TextPaint paint) {
            paint.setTypeface(Typeface.MONOSPACE);
            if (smallerSize) {
                paint.setTextSize(paint.getTextSize() * 0.8f);
            }
        }
    }
}
