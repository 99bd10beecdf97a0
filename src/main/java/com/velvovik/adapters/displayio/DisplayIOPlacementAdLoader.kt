package com.velvovik.adapters.displayio

import com.calsavex.ads.ads.Ad
import com.calsavex.ads.ads.supers.NativeAdInterface
import com.calsavex.ads.exceptions.DIOError
import com.calsavex.ads.listeners.AdRequestListener
import com.calsavex.ads.placements.Placement
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest

/**
 * Loads one ad of a display.io placement for a mediation request, by a plain request or from a
 * bid's response, and answers the request: a native ad as native content, any other ad as one that
 * shows as a banner or a screen ad.
 */
internal class DisplayIOPlacementAdLoader(
    private val request: MediationAdUnitRequest,
    private val placement: Placement
) : MediationAdLoader, AdRequestListener {

    fun load(request: MediationAdUnitRequest) {
        placement.requestAd(this)
    }

    override fun onAdReceived(ad: Ad) {
        val content = if (ad is NativeAdInterface) {
            DisplayIoNativeAd(ad, ad)
        } else {
            DisplayIoBannerAd(placement, ad)
        }
        content.unitId = request.unitId
        request.onSuccess(content)
    }

    override fun onNoAds(error: DIOError) {
        request.onFailure(DisplayIOErrorMapper.toAdError(error))
    }
}
