// Stand-in for the Display.io SDK's SafeWebView: the WebView its HTML creatives and end cards draw in.
package com.calsavex.ads.components;

import android.content.Context;
import android.webkit.WebView;

public class SafeWebView extends WebView {
    public SafeWebView(Context context) {
        super(context);
    }
}
