// Stand-in for the CAS mediation SDK's core ad types: a loaded ad, a bid, a loader and the load
// request that the first commit's ContentAdLoader and CasContentAd pass around.
package com.velvovik.mediation.core

import com.velvovik.mediation.api.MediationAdLoadCallback

/** A loaded network ad. */
interface MediationAd : MediationAdLoader {
    val unitId: String
    val creativeId: String?
    var costPerMille: Double
    var revenuePrecision: Int
    /** The network's id, resolved by MediationManager2. */
    val source: Int
    val sourceName: String
    val extras: MediationParameters?
    val isExpired: Boolean
    fun destroy()
}

/** A bid whose content is loaded once it has won. */
interface MediationAdBid : MediationAd {
    fun loadAdContent(request: MediationAdUnitRequest, price: Double, mode: Int)
}

/** Whatever is loading an ad for a request. */
interface MediationAdLoader

/** One load of one ad unit. */
interface MediationAdUnitRequest {
    val casId: String
    fun setCallback(callback: MediationAdLoadCallback?)
}

interface MediationBannerAdRequest : MediationAdUnitRequest
