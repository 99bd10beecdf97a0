// Stand-in for the CAS mediation SDK's ad types and requests: a loader, a bid, a banner and a
// fullscreen ad, and the requests a network adapter answers (start, signals, loads by format).
package com.velvovik.mediation.core

import android.content.Context
import android.view.View
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.services.ContextService
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.sdk.AdFormat

/** Whatever is loading an ad for a request. */
interface MediationAdLoader

/** A bid whose content is loaded once it has won. */
interface MediationAdBid : MediationAd {
    fun getBidResponse(): String

    fun loadAdContent(request: MediationAdContentRequest, price: Double, networkId: Int)

    /** Told that another bid won: the loss reason, the winning price and network. */
    fun noticeLoss(reason: Int, price: Double, networkId: Int) {}
}

/** A banner ad: its view. */
interface MediationBannerAd : MediationAd {
    fun createView(request: MediationBannerAdRequest, listener: MediationAdListener): View
}

/** One load of one ad unit. */
interface MediationAdUnitRequest {
    val casId: String
    val format: AdFormat

    /** The network's id of the unit to load; empty for the mediation's own placeholder. */
    val unitId: String
        get() = ""

    /** The auction's response that the network renders, or null for a plain load. */
    fun getBidResponse(): String? = null

    fun setCallback(callback: MediationAdLoadCallback?)
    fun onSuccess(ad: MediationAd) {}
    fun onFailure(error: AdError) {}

    /** This request as the banner or fullscreen format's own request. */
    fun forBannerAd(): MediationBannerAdRequest = this as MediationBannerAdRequest
    fun forScreenAd(): MediationScreenAdRequest = this as MediationScreenAdRequest
}

interface MediationScreenAdRequest : MediationAdUnitRequest

interface MediationInterstitialAdRequest : MediationScreenAdRequest

interface MediationRewardedAdRequest : MediationScreenAdRequest

interface MediationNativeAdRequest : MediationAdUnitRequest

interface MediationAdBidRequest : MediationAdUnitRequest

/** The load of a won bid's content, as the ad format's own request. */
interface MediationAdContentRequest : MediationAdUnitRequest

/** The start of a network's SDK, with the app's settings for that network. */
interface MediationInitAdRequest {
    fun getContext(): Context
    fun getContextService(): ContextService
    fun getPrivacy(): MediationUserPrivacy
    fun getTargeting(): CAS.TargetingOptions
    fun isDebugLogsEnabled(): Boolean
    fun getStrParameter(key: String): String?

    /** The network's app id; when it is missing the start fails here and this gives null. */
    fun requireAppID(): String?

    fun onSuccess()
    fun onFailure(error: AdError)
}

/** A network's bidding signal (token) for one unit. */
interface MediationAdSignalRequest {
    fun getUnitId(): String
    fun getTimestamp(): Long
    fun onSuccess(signal: String)
    fun onFailure(error: AdError)
}

/** Loads that a mediation core hands on. */
interface MediationAdLoaderWork {
    fun loadAd(request: MediationAdUnitRequest)
}
