/*
 * Holds one Solrivia bid for either a banner or an interstitial and turns it into mediation bid
 * events. The BidResult arrives through invoke; a priced success is stored and reported to the bid
 * request, and anything else fails it. When content is requested, loadAdContent consumes the
 * stored bid, hands the matching SDK ad to a wrapper that reports the load, and marks the bid won.
 * An expiry callback on the bid marks this object expired and destroys it.
 */
package com.velvovik.adapters.solrivia

import com.solrivia.mobile.BidResult
import com.solrivia.mobile.bannerads.BannerView
import com.solrivia.mobile.interstitialads.InterstitialAdBase
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdBidRequest
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork

class BidAd(request: MediationAdBidRequest, private var banner: BannerView?, private var interstitial: InterstitialAdBase?) :
    MediationAdBase(), MediationAdBid, MediationAdLoader, (BidResult) -> Unit {

    private var bidRequest: MediationAdBidRequest? = request
    private var bidResult: BidResult.Success? = null
    private var ad: MediationAd? = null

    override fun getBidResponse(): String {
        return "Not used"
    }

    override fun invoke(result: BidResult) = handleResult(result)

    /**
     * With no stored bid, either before a priced success or after loadAdContent consumed it, the
     * bid counts as expired.
     */
    override fun isExpired(): Boolean = super.isExpired() || bidResult == null

    override fun loadAdContent(request: MediationAdContentRequest, price: Double, networkId: Int) {
        val bid = bidResult ?: return request.onFailure(AdError.NOT_READY)
        // Clearing the bid first makes a second loadAdContent call fail with NOT_READY.
        bidResult = null
        banner?.let {
            // Building the wrapper first installs its load and failure callbacks on the view
            // before load is called.
            val wrapper = BannerAdWrapper(it, request.forBannerAd())
            wrapper.applyResponseData(bid.responseData)
            ad = wrapper
            bid.notifyWin()
            it.load(bid)
            // Ownership passes to the wrapper, so destroy no longer tears this view down.
            banner = null
            return
        }
        interstitial?.let {
            val wrapper = InterstitialAdWrapper(it, request.forScreenAd())
            wrapper.applyResponseData(bid.responseData)
            ad = wrapper
            bid.notifyWin()
            it.load(bid)
            interstitial = null
            return
        }
        request.onFailure(AdError("Bid ad object not found"))
    }

    /**
     * This has effect only while the bid is stored and not yet consumed by loadAdContent.
     */
    override fun noticeLoss(reason: Int, price: Double, networkId: Int) {
        bidResult?.notifyLoss(AdNetwork.getDisplayName(networkId), price)
    }

    fun handleResult(result: BidResult) {
        when (result) {
            is BidResult.Success -> handleSuccess(result)
            is BidResult.Failure -> handleFailure(result.error)
        }
    }

    private fun handleSuccess(result: BidResult.Success) {
        val request = bidRequest ?: return
        bidRequest = null
        val price = result.responseData.price
        // A missing price or one below 0.00001, such as 0.0, reports a loss and fails the request
        // with code 10.
        if (price == null || price < 0.00001) {
            result.notifyLoss("unknown", 0.0)
            request.onFailure(AdError(10, "Loaded bid ad with no price"))
            return
        }
        bidResult = result
        costPerMille = price.toDouble()
        revenuePrecision = 1
        result.setOnExpired { expire(this) }
        request.onSuccess(this)
    }

    private fun handleFailure(message: String) {
        bidRequest?.onFailure(message.toMediationError())
        bidRequest = null
    }

    override fun destroy() {
        super.destroy()
        bidRequest = null
        bidResult = null
        if (banner != null || interstitial != null) {
            CASHandler.main { destroyAds(this) }
        }
    }

    companion object {
        private fun destroyAds(bid: BidAd) {
            bid.banner?.destroy()
            bid.banner = null

            bid.interstitial?.destroy()
            bid.interstitial = null
        }

        private fun expire(bid: BidAd) {
            bid.setAdExpired()
            bid.destroy()
        }
    }
}
