// Stand-in for the messenger core's URLSpanNoUnderline: a link span drawn without an underline (see README).
package org.telegram.ui.Components;

import android.text.TextPaint;
import android.text.style.URLSpan;

public class URLSpanNoUnderline extends URLSpan {

    public URLSpanNoUnderline(String url) {
        super(url != null ? url.replace('\u2028', '\n') : null);
    }

    @Override
    public void updateDrawState(TextPaint p) {
        super.updateDrawState(p);
        p.setUnderlineText(false);
    }
}
