/*
 * Adapts a Solrivia interstitial or rewarded ad to the mediation screen-ad contract. The
 * constructor hooks the ad's load and failure callbacks into this wrapper, and each report to the
 * pending request clears it so later reports are ignored. Load results carry price data, while
 * failures also reach the listener. showScreen attaches display, click, close and, for rewarded
 * ads, reward callbacks just before showing.
 */
package com.velvovik.adapters.solrivia

import com.solrivia.mobile.ResponseData
import com.solrivia.mobile.interstitialads.InterstitialAdBase
import com.solrivia.mobile.interstitialads.InterstitialLoadFailure
import com.solrivia.mobile.interstitialads.InterstitialLoadResult
import com.solrivia.mobile.interstitialads.InterstitialLoadSuccess
import com.solrivia.mobile.rewardedads.RewardedAd
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.mediation.core.MediationSingleAdBase
import com.velvovik.sdk.base.CASHandler

class InterstitialAdWrapper(private val ad: InterstitialAdBase, screenRequest: MediationScreenAdRequest?)
    : MediationSingleAdBase(), MediationScreenAd, (InterstitialLoadResult) -> Unit, () -> Unit {

    private var screenRequest: MediationScreenAdRequest? = screenRequest

    init {
        ad.onLoaded = this
        ad.onFailed = { forwardError(this, it) }
    }

    override fun invoke() = handleLoaded()

    override fun invoke(result: InterstitialLoadResult) = handleResult(result)

    fun handleResult(result: InterstitialLoadResult) {
        when (result) {
            is InterstitialLoadSuccess -> applyResponseData(result.responseData)
            is InterstitialLoadFailure -> handleFailure(result.error)
        }
    }

    fun handleLoaded() {
        // Without a pending request, for example after a failure or destroy, the load is ignored.
        val request = screenRequest ?: return
        request.onSuccess(this)
        screenRequest = null
    }

    fun handleFailure(error: String) {
        val adError = error.toMediationError()
        screenRequest?.onFailure(adError)
        screenRequest = null
        listener?.onAdFailedToShow(this, adError)
    }

    fun applyResponseData(data: ResponseData) {
        data.price?.let {
            costPerMille = it.toDouble()
            revenuePrecision = 1
        }
        // Same format as the banner wrapper: requestId "r1" and bidId "b7" give "r1|b7".
        creativeId = "${data.requestId}|${data.bidId}"
    }

    override fun showScreen(listener: MediationAdListener) {
        // These callbacks are set at show time and read the wrapper's listener property when they
        // fire.
        ad.onDisplayed = { notifyImpression(this) }
        ad.onClicked = { notifyClicked(this) }
        ad.onClosed = { notifyDismissed(this) }
        // Because ad is a val, the smart cast allows setting onRewarded; other interstitials get
        // no reward callback.
        if (ad is RewardedAd) {
            ad.onRewarded = { notifyReward(this) }
        }
        ad.show()
    }

    override fun destroy() {
        super.destroy()
        screenRequest = null
        // Only the SDK ad's destruction is handed to CASHandler.main; the request is cleared at
        // once.
        CASHandler.main { destroyAd(this) }
    }

    companion object {
        private fun forwardError(wrapper: InterstitialAdWrapper, error: String) {
            wrapper.handleFailure(error)
        }

        private fun notifyImpression(wrapper: InterstitialAdWrapper) {
            wrapper.listener?.onAdImpression(wrapper)
        }

        private fun notifyClicked(wrapper: InterstitialAdWrapper) {
            wrapper.listener?.onAdClicked(wrapper)
        }

        private fun notifyDismissed(wrapper: InterstitialAdWrapper) {
            wrapper.listener?.onAdDismissed(wrapper)
        }

        private fun notifyReward(wrapper: InterstitialAdWrapper) {
            wrapper.listener?.onUserEarnedReward(wrapper)
        }

        private fun destroyAd(wrapper: InterstitialAdWrapper) {
            wrapper.ad.destroy()
        }
    }
}
