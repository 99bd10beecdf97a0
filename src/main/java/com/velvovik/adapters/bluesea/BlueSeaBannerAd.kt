/*
 * Banner form of the BlueSea loader that listens to its own BSXAdView. When the view loads, its
 * size is checked against the requested banner size. An oversized view fails the request and is
 * destroyed; a fitting one goes through the shared onAdLoaded(Ad) path.
 */
package com.velvovik.adapters.bluesea

import com.blueseasx.sdk.AdError
import com.blueseasx.sdk.BSXAdView
import com.blueseasx.sdk.BSXAdViewListener
import com.velvovik.mediation.core.MediationBannerAdRequest

internal class BlueSeaBannerAd(
    request: MediationBannerAdRequest,
    private var adView: BSXAdView
) : BlueSeaAdLoader(request), BSXAdViewListener {

    override fun onAdLoaded() {
        val unit = adUnitRequest ?: return
        val adUnit = unit.forBannerAd() ?: return
        val adSize = adView.adSize
        // Reject ads larger than the requested banner size
        if (adSize.width > adUnit.adSize.width || adSize.height > adUnit.adSize.height) {
            // Clearing the request first stops any later callback from answering it a second time.
            adUnitRequest = null
            adUnit.onFailure(com.cleversolutions.ads.AdError(10,
                "Loaded invalid ad size: ${adSize.width}x${adSize.height}"
            ))
            adView.destroy()
        } else {
            onAdLoaded(adView)
        }
    }

    override fun onAdDisplayed() {
    }

    override fun onAdClicked() {
    }

    override fun onAdDisplayFailed(error: AdError) {
        // onAdLoadError only reports when a request is still pending, so a display failure after a
        // successful load is dropped.
        onAdLoadError(error)
    }


}
