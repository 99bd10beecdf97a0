package com.solrivia.mobile.bannerads

import android.webkit.WebView
import com.solrivia.mobile.ads.BaseMraidJsInterface

/** The MRAID bridge of a banner scene: an inline placement. */
class BannerMraidJsInterface(webView: WebView) : BaseMraidJsInterface(webView) {
    @android.webkit.JavascriptInterface
    override fun getPlacementType(): String = "inline"
}
