// Stand-in for the messenger core's RichInlineButtonSpan: an inline button inside a message being composed, with its link and one of a few styles, drawn as underlined text in the style's colour (see README).
package org.telegram.ui.iv;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

public class RichInlineButtonSpan extends CharacterStyle {

    public static final int STYLES_COUNT = 3;
    private static final int[] STYLE_COLORS = {0xFF2F80ED, 0xFF27AE60, 0xFFEB5757};

    private final String url;
    private final int style;

    public RichInlineButtonSpan(String url, int style) {
        this.url = url;
        this.style = style;
    }

    public String getUrl() {
        return url;
    }

    public int getStyle() {
        return style;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setColor(STYLE_COLORS[style % STYLES_COUNT]);
        tp.setUnderlineText(true);
    }
}
