// Stand-in for the messenger core's URLSpanBrowser: a link that always opens in the browser (see README).
package org.telegram.ui.Components;

import android.text.style.URLSpan;

public class URLSpanBrowser extends URLSpan {

    public URLSpanBrowser(String url) {
        super(url);
    }

    public URLSpanBrowser(String url, TextStyleSpan.TextStyleRun run) {
        super(url);
    }
}
