// Stand-in for the CAS mediation SDK's fullscreen ad engine around the first commit's
// ContentAdLoader, RewardedAdUnit and InterstitialAdUnit: it keeps the loaded ad, shows it on an
// activity and passes its show, click, reward and close events on to the app's callbacks.
package com.velvovik.internal.content.screen

import android.app.Activity
import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdError
import com.velvovik.internal.content.CasContentAd
import com.velvovik.internal.content.ContentAdLoader
import com.velvovik.internal.content.PlaceholderMediationAd
import com.velvovik.internal.content.UnitParameters
import com.velvovik.internal.content.nativead.ContentRequest
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.services.Services
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.OnAdImpressionListener
import com.velvovik.sdk.base.CASEvent
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob
import com.velvovik.sdk.screen.ScreenAdContentCallback
import java.util.concurrent.atomic.AtomicLong

class ScreenAdRequest(casId: String, format: AdFormat) : ContentRequest(casId, format) {
    var contentCallback: ScreenAdContentCallback? = null
}

class ScreenAdController {
    var unitParameters: UnitParameters? = null
}

internal abstract class AbstractScreenAd(context: Context?, casId: String, format: AdFormat) :
    ContentAdLoader(context, ScreenAdRequest(casId, format)), MediationAdListener {

    var impressionListener: OnAdImpressionListener? = null

    /** 0 idle, 1 loading, 2 loaded, 3 loading a fallback. */
    var loadState = 0
    var contentAd: CasContentAd? = null
    var loadedAd: MediationAd? = null
    /** The ad on screen. */
    var mediationAd: MediationAd? = null
    var eventChain: CASEvent? = null
    /** Time of the last close, in ms. */
    val idCounter = AtomicLong(0)
    val controller = ScreenAdController()
    private var reloadAfterClose = false

    private val callback: ScreenAdContentCallback?
        get() = (request as ScreenAdRequest).contentCallback

    val contentInfo: AdContentInfo
        get() = contentAd ?: EmptyContentInfo(request.format, request.placement)

    fun setPlacement(name: String?) {
        request.placement = name ?: ""
    }

    open fun setAdFormat(format: AdFormat) {
        request.format = format
    }

    open fun onLoadStateChanged(loading: Boolean) {}

    open fun getAdShowDelay(): Int = Services.getMinShowDelay()

    open fun getServerSideVerificationData(): String? = null

    open fun applyRemoteConfig(mainAdapter: MainAdAdapter) {}

    override fun onAdapterInitialized(mainAdapter: MainAdAdapter) {
        applyRemoteConfig(mainAdapter)
    }

    fun load(context: Context?, mode: Int) {
        val content = contentAd
        if (content != null && canShow()) {
            CASHandler.main { callback?.onAdLoaded(content) }
            return
        }
        if (loadState != 3) loadState = 1
        onLoadStateChanged(true)
        setAdFormat(request.format)
        loadAd(context, mode)
    }

    override fun onAdLoaded(ad: MediationAd) {
        loadedAd?.takeIf { it !== ad && it !== mediationAd }?.destroy()
        loadedAd = ad
        val content = CasContentAd(ad, request, loadMode)
        contentAd = content
        loadState = 2
        onLoadStateChanged(false)
        callback?.onAdLoaded(content)
    }

    override fun onAdFailed(error: AdError) {
        handleLoadError(error)
    }

    open fun handleLoadError(error: AdError) {
        loadState = 0
        onLoadStateChanged(false)
        callback?.onAdFailedToLoad(request.format, error)
    }

    fun canShow(): Boolean {
        val ad = loadedAd ?: return false
        return contentAd != null && !ad.isExpired && currentShownAd !== this
    }

    /** Shows the loaded ad on [activity]; with [load] the next ad loads once this one closes. */
    fun setActivityAndLoad(activity: Activity?, load: Boolean) {
        val ad = loadedAd
        val error = when {
            ad == null || contentAd == null -> AdError.NOT_READY
            ad.isExpired -> AdError.EXPIRED
            currentShownAd != null -> AdError(8, "Another fullscreen ad is already shown")
            activity == null || activity.isFinishing -> AdError.APP_NOT_FOREGROUND
            getAdShowDelay() > 0 -> AdError(12, "The interval between impressions has not yet passed")
            else -> null
        }
        if (error != null || ad !is PlaceholderMediationAd || activity == null) {
            val e = error ?: AdError.NOT_READY
            Services.log(Log.WARN, this, "Show failed: $e")
            CASHandler.main { callback?.onAdFailedToShow(request.format, e) }
            return
        }
        reloadAfterClose = load
        currentShownAd = this
        lastAdClass = null
        lastAdHostClass = null
        mediationAd = ad
        ad.show(activity, this)
    }

    override fun onAdShown(ad: MediationAd) {
        val content = contentAd ?: return
        if (!content.onAdShown(ad, this)) return
        Services.impressionCount++
        content.onAdRevenue(ad, this)
        callback?.onAdShowed(content)
        impressionListener?.onAdImpression(content)
    }

    override fun onAdClicked(ad: MediationAd) {
        val content = contentAd ?: return
        content.onAdClicked(ad, this)
        callback?.onAdClicked(content)
    }

    override fun onUserEarnedReward(ad: MediationAd) {}

    fun notifyRewardEarned() {
        Services.log(Log.DEBUG, this, "Reward earned")
    }

    override fun onAdFailedToShow(ad: MediationAd, error: AdError) {
        finishShow(ad)
        callback?.onAdFailedToShow(request.format, error)
    }

    override fun onAdClosed(ad: MediationAd) {
        val content = contentAd
        finishShow(ad)
        if (content != null) callback?.onAdDismissed(content)
        if (reloadAfterClose) load(null, 2)
    }

    private fun finishShow(ad: MediationAd) {
        if (currentShownAd === this) currentShownAd = null
        autoShowJob?.cancelJob()
        autoShowJob = null
        mediationAd = null
        contentAd = null
        loadedAd = null
        Services.expiryTracker.track(ad)
        ad.destroy()
    }

    fun destroy() {
        loadJob?.cancelJob()
        loadJob = null
        request.setCallback(null)
        (request as ScreenAdRequest).contentCallback = null
        impressionListener = null
        if (mediationAd == null) {
            loadedAd?.destroy()
            loadedAd = null
            contentAd = null
        }
    }

    private class EmptyContentInfo(
        override val format: AdFormat,
        override val placement: String
    ) : AdContentInfo {
        override val sourceName = ""
        override val sourceUnitId = ""
        override val revenue = 0.0
        override val revenuePrecision = 0
        override val revenueTotal: Double get() = Services.totalRevenueMicros / 1E06
        override val creativeId: String? = null
        override val impressionDepth: Int get() = Services.impressionCount
    }

    companion object {
        @JvmStatic
        var currentShownAd: AbstractScreenAd? = null

        /** The pending impression timeout of the ad on screen. */
        @JvmStatic
        var autoShowJob: CASJob? = null

        @JvmStatic
        var lastAdSourceClass: Class<*>? = null

        @JvmStatic
        var lastAdClass: Class<*>? = null

        @JvmStatic
        var lastAdHostClass: Class<*>? = null
    }
}

/** An app-open ad. */
internal class ScreenAdManager(context: Context?, casId: String) :
    AbstractScreenAd(context, casId, AdFormat.APP_OPEN)
