package com.solrivia.mobile.bannerads

import com.solrivia.mobile.ads.AdService
import com.solrivia.mobile.ads.scene.WebViewScene
import com.solrivia.mobile.blockedClickDetail
import com.solrivia.mobile.interstitialads.rethrowToHost
import java.util.concurrent.CancellationException

/**
 * Handles a click on a web view scene: runs it through the click manager, then either logs the
 * blocked navigation or logs the click, notifies the publisher and reports the click to [service].
 */
internal suspend fun reportAdClick(
    view: BannerView,
    url: String,
    scene: WebViewScene,
    service: AdService?,
    ts: Long,
    sceneIndex: Int
) {
    // A false result means navigation was blocked, so only the blocked-navigation log is sent.
    if (view.clickManager.processClick(url, scene.clickBrowser)) {
        service?.sendLog("click", null, null, ts, null)
        // A throwing publisher callback is logged and handed back to the host.
        try {
            view.onClicked?.invoke()
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown untouched, so coroutine cancellation is never logged as a
            // publisher failure.
            throw cancellation
        } catch (thrown: Throwable) {
            view.flowLog("publisher-callback-threw", "onClicked: ${thrown.message}")
            rethrowToHost(thrown)
        }
        service?.onSceneClick(sceneIndex, url)
        service?.onAdClick()
    } else {
        service?.sendLog("ad-navigation-blocked", null, null, ts, blockedClickDetail(url))
    }
}
