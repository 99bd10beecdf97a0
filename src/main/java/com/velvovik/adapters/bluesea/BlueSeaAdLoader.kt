/*
 * Loads one BlueSea ad for a mediation unit request and either keeps it as a bid or hands it
 * straight to the requester. onAdLoaded and onAdLoadError both take the pending request out of
 * adUnitRequest, so each request gets at most one answer. For a bid request with a positive price,
 * the loader stores the ad and reports itself as the bid. Later, loadAdContent (a win) or
 * noticeLoss (a loss) uses up that stored ad. Other requests go through deliverAd, which wraps the
 * ad as a banner or a screen ad.
 */
package com.velvovik.adapters.bluesea

import com.blueseasx.sdk.Ad
import com.blueseasx.sdk.AdLoadCallback
import com.blueseasx.sdk.BSXAdView
import com.blueseasx.sdk.InterstitialAd
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdBidRequest
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork

internal open class BlueSeaAdLoader(request: MediationAdUnitRequest) : MediationAdBase(),
    MediationAdBid, MediationAdLoader, AdLoadCallback {

    /**
     * Holds a bid ad from onAdLoaded until the win or loss notice, and is null at all other times.
     */
    private var ad: Ad? = null
    var adUnitRequest: MediationAdUnitRequest? = request

    override fun destroy() {
        super.destroy()
        adUnitRequest = null
        val loadedAd = ad
        if (loadedAd != null) {
            ad = null
            // The ad is destroyed through CASHandler.main, and the field is cleared first so no
            // other path can reach it.
            CASHandler.main { loadedAd.destroy() }
        }
    }

    override fun getBidResponse(): String {
        return "Not used"
    }

    override fun isExpired(): Boolean {
        return super.isExpired() || ad?.isExpired() == true
    }

    override fun loadAdContent(request: MediationAdContentRequest, price: Double, networkId: Int) {
        val loadedAd = ad
        if (loadedAd == null) {
            request.onFailure(
                AdError(0, "Bid ad is null")
            )
            return
        }
        // The field is cleared before delivery so that a later destroy or noticeLoss cannot
        // destroy the ad now owned by the wrapper.
        ad = null
        loadedAd.notifyAdWin(AdNetwork.getDisplayName(networkId), price)
        deliverAd(request, loadedAd)
    }

    override fun noticeLoss(reason: Int, price: Double, networkId: Int) {
        val loadedAd = ad
        if (loadedAd != null) {
            loadedAd.notifyAdLoss(
                AdNetwork.getDisplayName(networkId),
                price,
                reason
            )
            loadedAd.destroy()
        }
        ad = null
    }

    override fun onAdLoaded(ad: Ad) {
        val unit = adUnitRequest
        adUnitRequest = null
        if (unit == null) {
            ad.destroy()
        } else if (unit is MediationAdBidRequest) {
            val price = ad.price
            // Only a price above zero counts as a bid; a price of 0.0 destroys the ad and fails
            // the request with code 10.
            if (price > 0.0) {
                unitId = unit.unitId
                // deliverAd copies these values onto the winning wrapper.
                costPerMille = price
                revenuePrecision = 1
                this.ad = ad
                unit.onSuccess(this)
            } else {
                ad.destroy()
                unit.onFailure(AdError(10,
                    "BlueSea placement did not return a bidding price"
                ))
            }
        } else {
            // Non-bid requests get the ad at once, with whatever costPerMille and revenuePrecision
            // the base already holds.
            deliverAd(unit, ad)
        }
    }

    override fun onAdLoadError(error: com.blueseasx.sdk.AdError) {
        val unit = adUnitRequest
        if (unit != null) {
            unit.onFailure(BlueSeaErrorMapper.toAdError(error))
        }
        adUnitRequest = null
    }

    private fun deliverAd(request: MediationAdUnitRequest, ad: Ad) {
        // A BSXAdView becomes a banner; any other ad is cast to InterstitialAd and delivered as a
        // screen ad.
        if (ad is BSXAdView) {
            BlueSeaBannerAdView(ad).run {
                unitId = request.unitId
                costPerMille = this@BlueSeaAdLoader.costPerMille
                revenuePrecision = this@BlueSeaAdLoader.revenuePrecision
                request.forBannerAd().onSuccess(this)
            }
        } else {
            BlueSeaInterstitialAd(ad as InterstitialAd).run {
                unitId = request.unitId
                costPerMille = this@BlueSeaAdLoader.costPerMille
                revenuePrecision = this@BlueSeaAdLoader.revenuePrecision
                request.forScreenAd().onSuccess(this)
            }
        }
    }
}
