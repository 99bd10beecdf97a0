/*
 * Reuses the interstitial loader's whole load, show and callback path for rewarded video; only the
 * SDK object created for the unit differs.
 */
package com.velvovik.adapters.maticoo

import com.velvovik.internal.services.Services
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.zmaticoo.sdk.ads.interstitial.InterstitialAd
import com.zmaticoo.sdk.ads.reward.RewardedVideoAd

/**
 * The interstitial loader with a Maticoo rewarded video, whose reward reaches the listener.
 */
internal class MaticooRewardedAdLoader(
    request: MediationRewardedAdRequest,
    localExtra: Map<String, Any>
) : MaticooInterstitialAdLoader(request, localExtra) {

    /**
     * The base class's init reads its lazy ad first, so this runs during superclass construction
     * and must not use fields of this subclass.
     */
    override fun createAd(request: MediationScreenAdRequest): InterstitialAd {
        return RewardedVideoAd(Services.context, request.unitId)
    }
}
