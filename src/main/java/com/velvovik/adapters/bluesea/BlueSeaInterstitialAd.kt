package com.velvovik.adapters.bluesea

import com.blueseasx.sdk.AdError
import com.blueseasx.sdk.InterstitialAd
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.sdk.base.CASHandler

/**
 * A loaded BlueSea interstitial or rewarded video: shown through the SDK, whose display, click,
 * reward and close reach the listener of the shown ad.
 */
internal class BlueSeaInterstitialAd(private val ad: InterstitialAd) : MediationAdBase(), MediationScreenAd,
    InterstitialAd.Listener {

    override fun isExpired(): Boolean {
        return super.isExpired() || ad.isExpired()
    }

    override fun showScreen(listener: MediationAdListener) {
        this.listener = listener
        ad.show(this)
    }

    override fun onAdDisplayed() {
        listener?.onAdImpression(this)
    }

    override fun onAdClicked() {
        listener?.onAdClicked(this)
    }

    override fun onUserRewarded() {
        listener?.onUserEarnedReward(this)
    }

    override fun onAdClosed() {
        listener?.onAdDismissed(this)
    }

    override fun onAdDisplayFailed(error: AdError) {
        listener?.onAdFailedToShow(this, BlueSeaErrorMapper.toAdError(error))
    }

    override fun destroy() {
        super.destroy()
        // The SDK ad is destroyed on the main thread.
        CASHandler.main { ad.destroy() }
    }
}
