// Stand-in for the messenger core's TextStyleSpan: a span that applies a message entity's style flags (bold, italic, mono, strike, underline; spoiler text is hidden) (see README).
package org.telegram.ui.Components;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class TextStyleSpan extends MetricAffectingSpan {

    public static final int FLAG_STYLE_BOLD = 1;
    public static final int FLAG_STYLE_ITALIC = 2;
    public static final int FLAG_STYLE_MONO = 4;
    public static final int FLAG_STYLE_STRIKE = 8;
    public static final int FLAG_STYLE_UNDERLINE = 16;
    public static final int FLAG_STYLE_QUOTE = 32;
    public static final int FLAG_STYLE_MENTION = 64;
    public static final int FLAG_STYLE_URL = 128;
    public static final int FLAG_STYLE_SPOILER = 256;
    public static final int FLAG_STYLE_SPOILER_REVEALED = 512;

    /** The flags of one run of styled text. */
    public static class TextStyleRun {
        public int flags;
        public int start;
        public int end;

        public TextStyleRun() {
        }

        public TextStyleRun(int flags) {
            this.flags = flags;
        }

        public void applyStyle(TextPaint p) {
            boolean bold = (flags & FLAG_STYLE_BOLD) != 0;
            boolean italic = (flags & FLAG_STYLE_ITALIC) != 0;
            if ((flags & FLAG_STYLE_MONO) != 0) {
                p.setTypeface(Typeface.MONOSPACE);
            } else if (bold || italic) {
                p.setTypeface(Typeface.defaultFromStyle(bold && italic ? Typeface.BOLD_ITALIC : bold ? Typeface.BOLD : Typeface.ITALIC));
            }
            p.setStrikeThruText((flags & FLAG_STYLE_STRIKE) != 0);
            p.setUnderlineText((flags & FLAG_STYLE_UNDERLINE) != 0);
            if ((flags & FLAG_STYLE_SPOILER) != 0 && (flags & FLAG_STYLE_SPOILER_REVEALED) == 0) {
                p.setColor(p.bgColor != 0 ? p.bgColor : 0x00000000);
            }
        }
    }

    private final TextStyleRun style;

    public TextStyleSpan(TextStyleRun run) {
        style = run;
    }

    public TextStyleRun getTextStyleRun() {
        return style;
    }

    public int getStyleFlags() {
        return style.flags;
    }

    public boolean isSpoiler() {
        return (style.flags & FLAG_STYLE_SPOILER) != 0;
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        style.applyStyle(p);
    }

    @Override
    public void updateDrawState(TextPaint p) {
        style.applyStyle(p);
    }
}
