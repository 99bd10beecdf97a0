// Stand-in for the CAS mediation SDK's ad types and requests: a loader, a bid, a banner and a
// fullscreen ad, and the requests a network adapter answers.
package com.velvovik.mediation.core

import android.view.View
import android.view.ViewGroup
import com.cleversolutions.ads.AdError
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.api.MediationAdLoadCallback

/** Whatever is loading an ad for a request. */
interface MediationAdLoader

/** A bid whose content is loaded once it has won. */
interface MediationAdBid : MediationAd {
    fun getBidResponse(): String

    fun loadAdContent(request: MediationAdContentRequest, price: Double, adm: Int)

    /** Told that another bid won: its rank, the winning price and network. */
    fun noticeLoss(rank: Int, price: Double, network: Int) {}
}

/** A banner ad: its view. */
interface MediationBannerAd : MediationAd {
    fun createView(request: MediationBannerAdRequest, listener: MediationAdListener): View
}

/** One load of one ad unit. */
interface MediationAdUnitRequest {
    val casId: String
    fun setCallback(callback: MediationAdLoadCallback?)
    fun onSuccess(ad: MediationAd) {}
    fun onFailure(error: AdError) {}
}

interface MediationBannerAdRequest : MediationAdUnitRequest {
    /** The layout of the banner's view: the width and height of its size. */
    fun createAdLayout(): ViewGroup.LayoutParams =
        ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}

interface MediationScreenAdRequest : MediationAdUnitRequest

interface MediationAdBidRequest : MediationAdUnitRequest

/** The load of a won bid's content, as the ad format's own request. */
interface MediationAdContentRequest : MediationAdUnitRequest {
    fun forBannerAd(): MediationBannerAdRequest?
    fun forScreenAd(): MediationScreenAdRequest?
}
