// Stand-in for the messenger core's URLSpanUserMention: a mention of a user by id (see README).
package org.telegram.ui.Components;

import android.text.style.URLSpan;

public class URLSpanUserMention extends URLSpan {

    private final int currentType;

    public URLSpanUserMention(String url, int type) {
        super(url);
        currentType = type;
    }

    public int getType() {
        return currentType;
    }
}
