// Stand-in for the CAS mediation SDK's listener API: the callbacks of an ad load and of a shown ad.
package com.velvovik.mediation.api

import com.cleversolutions.ads.AdError
import com.velvovik.internal.services.ContextService
import com.velvovik.internal.services.Services
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest

interface MediationAdLoadCallback : DebugUnit {
    fun onAdLoadBegin(request: MediationAdUnitRequest, loader: MediationAdLoader)
    fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError)
    fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd)
}

/** Events of a shown ad. */
interface MediationAdListener : DebugUnit {
    /** Where a shown ad finds the activity to show in. */
    val contextService: ContextService
        get() = Services.contextService

    fun onAdImpression(ad: MediationAd)
    fun onAdClicked(ad: MediationAd)
    fun onAdFailedToShow(ad: MediationAd, error: AdError)
    fun onUserEarnedReward(ad: MediationAd)
    fun onAdDismissed(ad: MediationAd)
}

object MediationAdFactory {
    /** The request that loads a won bid's content, reporting to the same callback. */
    @JvmStatic
    fun buildRequest(
        bid: MediationAdBid,
        callback: MediationAdLoadCallback,
        parent: MediationAdUnitRequest
    ): MediationAdContentRequest {
        parent.setCallback(callback)
        return parent as MediationAdContentRequest
    }
}
