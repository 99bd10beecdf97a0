// Stand-in for the messenger core's URLSpanReplacement: a text link whose shown text differs from its URL (see README).
package org.telegram.ui.Components;

import android.text.style.URLSpan;

public class URLSpanReplacement extends URLSpan {

    private TextStyleSpan.TextStyleRun style;

    public URLSpanReplacement(String url) {
        this(url, null);
    }

    public URLSpanReplacement(String url, TextStyleSpan.TextStyleRun run) {
        super(url != null ? url.replace('\u2028', '\n') : null);
        style = run;
    }

    public TextStyleSpan.TextStyleRun getTextStyleRun() {
        return style;
    }

    // Marks a link that quotes a message in a multi-reply.
    private boolean inMultiReply;

    public void setInMultiReply(boolean inMultiReply) {
        this.inMultiReply = inMultiReply;
    }
}
