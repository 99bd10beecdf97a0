// Stand-in for the messenger core's RichInlineButtonSpan (minimal, made by ui-framework for EditTextCaption; its owner extends it): an inline button inside a message being composed (see README).
package org.telegram.ui.iv;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

public class RichInlineButtonSpan extends CharacterStyle {
    @Override
    public void updateDrawState(TextPaint tp) {
    }
}
