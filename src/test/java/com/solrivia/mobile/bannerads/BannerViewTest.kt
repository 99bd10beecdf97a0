/*
 * Checks the banner view's load, bid and MRAID bridge under Robolectric, using a custom WebView
 * shadow. The shadow reports every loaded page as finished on the next main-looper turn and
 * records each evaluated script, so ad content completes loading and scripts can be inspected
 * afterwards. shownBanner puts a banner in a started activity and logs its loaded, displayed and
 * failed callbacks, in order, to events. The tests check a load and its impression, that a won bid
 * blocks a second bid until it is loaded once, and that the MRAID bridge reports positions and
 * sizes in dp.
 */
package com.solrivia.mobile.bannerads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import com.solrivia.mobile.BidResult
import com.solrivia.mobile.LoadParams
import com.solrivia.mobile.ads.AdSize
import com.solrivia.mobile.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

/** The Solrivia banner loads an ad into its view and reports its impression once it is on screen. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BannerViewTest.RenderingWebView::class])
class BannerViewTest {

    /** A web view whose page finishes loading, as the device's renderer would report. */
    @Implements(WebView::class)
    class RenderingWebView : ShadowWebView() {
        @RealObject
        private lateinit var view: WebView

        @Implementation
        override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
            // Posted rather than called directly, so the view's load call returns first and the
            // finish arrives on the next idle.
            Handler(Looper.getMainLooper()).post { webViewClient.onPageFinished(view, baseUrl ?: "about:blank") }
        }

        val scripts = ArrayList<String>()

        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            super.evaluateJavascript(script, callback)
            scripts += script
        }
    }

    private val events = ArrayList<String>()

    private fun shownBanner(): BannerView {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val banner = BannerView(activity)
        activity.setContentView(banner, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        banner.onLoaded = { events += "loaded" }
        banner.onDisplayed = { events += "displayed" }
        banner.onFailed = { events += "failed: $it" }
        return banner
    }

    /**
     * Five drains let chains of posted work, such as a page finish followed by an impression, run
     * to the end.
     */
    private fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun bannerLoadsAnAdAndReportsItsImpression() {
        val banner = shownBanner()
        var result: BannerLoadResult? = null

        banner.load(AdSize.BANNER_320x50, LoadParams()) { result = it }
        idle()

        assertTrue(result.toString(), result is BannerLoadSuccess)
        assertTrue((result as BannerLoadSuccess).responseData.requestId != null)
        assertEquals(listOf("loaded", "displayed"), events)
        assertEquals(1, banner.childCount)
        // A second load replaces the ad, and the first ad's web view is destroyed.
        val first = banner.getChildAt(0) as AdView
        banner.load(AdSize.BANNER_320x50, LoadParams()) {}
        idle()
        assertEquals(0, first.childCount)
        banner.destroy()
    }

    @Test
    fun aWonBidLoadsOnceAndBlocksAnotherBidUntilThen() {
        val banner = shownBanner()
        val bids = ArrayList<BidResult>()
        banner.bid(AdSize.BANNER_320x50, LoadParams()) { bids += it }
        idle()
        banner.bid(AdSize.BANNER_320x50, LoadParams()) { bids += it }
        idle()
        val won = bids[0] as BidResult.Success
        // While the first won bid has not been loaded, a second bid is refused with this failure.
        assertEquals(BidResult.Failure("previous won bid is pending load"), bids[1])

        banner.load(won)
        idle()
        assertEquals(listOf("loaded", "displayed"), events)
        // The same result cannot load twice.
        banner.load(won)
        idle()
        // The first load consumes the request id, so the second load reports through onFailed
        // instead of loading.
        assertEquals("failed: Load failure: loaded result not found for request ${won.responseData.requestId}", events.last())
        banner.destroy()
    }

    @Test
    fun theMraidBridgeOfAWebViewAlreadyOnScreenKnowsItsDefaultPosition() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val webView = WebView(activity)
        activity.setContentView(webView, ViewGroup.LayoutParams(200, 100))
        idle()
        // The bridge is made after the view is laid out, so its default position is taken from the
        // view on screen and matches the current one.
        val mraid = BannerMraidJsInterface(webView)
        idle()
        assertEquals(mraid.getCurrentPosition(), mraid.getDefaultPosition())
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun theMraidBridgeReportsASizeChangeInDp() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val webView = WebView(activity)
        BannerMraidJsInterface(webView)
        activity.setContentView(webView, ViewGroup.LayoutParams(200, 100))
        idle()
        // shadowOf returns the custom shadow, whose recorded scripts hold everything the bridge
        // evaluated.
        val scripts = (shadowOf(webView) as RenderingWebView).scripts
        // xhdpi has a density of 2, so the 200 by 100 pixel view is reported as 100 by 50 dp once
        // it is laid out after the bridge exists.
        assertTrue(scripts.toString(), "javascript: if (window.mraid  ) { mraid.onSizeChange(100, 50); }" in scripts)
    }
}
