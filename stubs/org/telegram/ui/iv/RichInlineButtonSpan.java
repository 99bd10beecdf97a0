// Stand-in for the messenger core's RichInlineButtonSpan (minimal, made by ui-framework for EditTextCaption; its owner extends it): an inline button inside a message being composed (see README).
package org.telegram.ui.iv;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

public class RichInlineButtonSpan extends CharacterStyle {

    /** How many looks a button can take (a long press moves to the next). */
    public static final int STYLES_COUNT = 3;

    /** The button's link, null while none is set. */
    public final String url;
    /** The button's look, 0 until STYLES_COUNT - 1. */
    public final int style;

    public RichInlineButtonSpan() {
        this(null, 0);
    }

    public RichInlineButtonSpan(String url, int style) {
        this.url = url;
        this.style = style;
    }

    /** Shown as a link-coloured label; the second style underlined, the third bold. */
    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setColor(tp.linkColor);
        tp.setUnderlineText(style == 1);
        tp.setFakeBoldText(style == 2);
    }
}
