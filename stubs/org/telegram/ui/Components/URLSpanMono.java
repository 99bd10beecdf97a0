// Stand-in for the messenger core's URLSpanMono: monospaced (code) text within a message (see README).
package org.telegram.ui.Components;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class URLSpanMono extends MetricAffectingSpan {

    private final CharSequence currentMessage;
    private final int currentStart;
    private final int currentEnd;

    public URLSpanMono(CharSequence message, int start, int end, byte type) {
        currentMessage = message;
        currentStart = start;
        currentEnd = end;
    }

    /**
     * Empty here; the real span copies its text to the clipboard.
     */
    public void copyToClipboard() {
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        p.setTypeface(Typeface.MONOSPACE);
    }

    @Override
    public void updateDrawState(TextPaint p) {
        p.setTypeface(Typeface.MONOSPACE);
    }
}
