// Stand-in for the messenger core's AnimatedEmojiSpan: no custom-emoji engine here; only the text view that hosts such emoji and the font-metrics helper (see README).
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;
import android.widget.TextView;

public class AnimatedEmojiSpan extends ReplacementSpan {

    public long documentId;

    public AnimatedEmojiSpan(long documentId, Paint.FontMetricsInt fontMetrics) {
        this.documentId = documentId;
    }

    /** Sizes the custom emoji in a text to the paint's font. */
    public static void applyFontMetricsForString(CharSequence text, Paint paint) {
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        return (int) paint.measureText(text, start, end);
    }

    @Override
    public void draw(android.graphics.Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        canvas.drawText(text, start, end, x, y, paint);
    }

    /** A TextView that shows custom emoji. */
    public static class TextViewEmojis extends TextView {
        public TextViewEmojis(Context context) {
            super(context);
        }
    }
}
