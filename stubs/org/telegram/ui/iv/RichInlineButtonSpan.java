// Stand-in for the messenger core's RichInlineButtonSpan (minimal, made by ui-framework for EditTextCaption; its owner extends it): an inline button inside a message being composed (see README).
package org.telegram.ui.iv;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

public class RichInlineButtonSpan extends CharacterStyle {

    /** The button's link, and its look (0, 1 or 2: plain, filled, outlined). */
    public final String url;
    public final int style;

    public RichInlineButtonSpan() {
        this(null, 0);
    }

    public RichInlineButtonSpan(String url, int style) {
        this.url = url;
        this.style = style;
    }
    @Override
    public void updateDrawState(TextPaint tp) {
    }
}
