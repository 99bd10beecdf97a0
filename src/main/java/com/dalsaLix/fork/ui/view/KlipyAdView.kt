/*
 * Shows an ad's HTML in a JavaScript-enabled WebView placed inside a frame. setAd resets the
 * WebView, hides it and loads the ad's markup. When the page finishes loading, the view fades in
 * within the block passed to waitJavascript. When the parent gives no height, measurement falls
 * back to the ad's declared height in dp. Navigations started by the page go to the external
 * browser, and taps are passed to the page's triggerClick function.
 */
package com.dalsaLix.fork.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.MotionEvent
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.triggerJSMethod
import com.dalsaLix.fork.extensions.waitJavascript
import com.dalsaLix.storage.data.utils.extentions.isZero
import com.dalsaLix.storage.data.utils.extentions.orZero
import com.dalsaLix.storage.domain.model.klipy.KlipyAd
import com.dalsaLix.utils.extentions.common.gone
import com.dalsaLix.utils.extentions.common.visible
import kotlin.math.max
import org.telegram.messenger.browser.Browser
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.LayoutHelper

class KlipyAdView(context: Context) : FrameLayout(context) {

    /**
     * Created on first access, which happens in the init block, so the WebView exists from
     * construction onward.
     */
    private val webView by lazy { initWebView() }

    /**
     * The ad currently shown, or null before setAd; onMeasure reads its height.
     */
    private var klipyAd: KlipyAd? = null

    init {
        addView(webView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER))
    }

    fun setAd(ad: KlipyAd) {
        klipyAd = ad
        // The view stays hidden until onPageFinished fades it in. Resetting alpha and cancelling
        // the animation stops a fade left over from an earlier ad from applying to this one.
        webView.gone()
        webView.alpha = 1f
        webView.animate().cancel()
        webView.stopLoading()
        // Blanking first clears the previous ad before the new markup loads.
        webView.loadUrl("about:blank")
        webView.loadDataWithBaseURL(null, ad.html, "text/html", Charsets.UTF_8.name(), null)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        var height = MeasureSpec.getSize(heightMeasureSpec)
        // For example, an unspecified height spec gives 0, so an ad height of 50 falls back to
        // dpToPx(50); with no ad, orZero gives 0.
        if (height.isZero()) {
            height = dpToPx(klipyAd?.height.orZero())
        }
        // A spec of 0 means unspecified with size 0, so the WebView reports its own content
        // height.
        webView.measure(widthMeasureSpec, 0)
        // The result is the larger of the content height and the available or declared height, so
        // the ad is never cut below either.
        setMeasuredDimension(width, max(webView.measuredHeight, height))
    }

    // Touches are consumed here and forwarded to the ad's own click handler
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Reacting only on finger release gives one click per press.
        if (ev.action == MotionEvent.ACTION_UP || ev.action == MotionEvent.ACTION_POINTER_UP) {
            webView.triggerJSMethod("javascript:triggerClick();")
        }
        // Every event is consumed, so the WebView itself never receives touches.
        return true
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView(): WebView {
        return WebView(context).apply {
            setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite))
            with(settings) {
                javaScriptEnabled = true
                loadWithOverviewMode = true
                useWideViewPort = true
                javaScriptCanOpenWindowsAutomatically = true
                displayZoomControls = false
            }
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false

            with(settings) {
                allowFileAccess = false
                allowContentAccess = false
                cacheMode = WebSettings.LOAD_NO_CACHE
            }

            webViewClient = object : WebViewClient() {
                // Returning true stops the WebView from loading the URL in place once it has been
                // handed to Browser.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    Browser.openUrl(this@apply.context, request.url)
                    return true
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    this@apply.waitJavascript {
                        this@apply.alpha = 0f
                        this@apply.visible()
                        this@apply.animate().alpha(1f).setDuration(150L).start()
                    }
                }
            }
        }
    }

}
