// Stand-in for the messenger core's QuoteSpan: marks quoted text with a bar at its start (see README).
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

public class QuoteSpan implements LeadingMarginSpan {

    public final boolean edit;
    public boolean collapsed;

    public QuoteSpan(boolean edit, boolean collapsed) {
        this.edit = edit;
        this.collapsed = collapsed;
    }

    /** Marks start..end of the text as a quote; returns the end. */
    public static int putQuote(Spannable spannable, int start, int end, boolean collapse) {
        if (spannable == null) {
            return -1;
        }
        start = Math.max(0, start);
        end = Math.min(end, spannable.length());
        spannable.setSpan(new QuoteSpan(false, collapse), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return end;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        return (int) (10 * android.content.res.Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {
        Paint.Style style = p.getStyle();
        p.setStyle(Paint.Style.FILL);
        c.drawRect(x, top, x + dir * 3 * android.content.res.Resources.getSystem().getDisplayMetrics().density, bottom, p);
        p.setStyle(style);
    }
}
