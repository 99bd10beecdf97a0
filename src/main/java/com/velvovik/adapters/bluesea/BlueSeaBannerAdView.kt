package com.velvovik.adapters.bluesea

import android.view.View
import com.blueseasx.sdk.AdError
import com.blueseasx.sdk.BSXAdView
import com.blueseasx.sdk.BSXAdViewListener
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.base.CASHandler

/**
 * A loaded BlueSea banner: its view goes into the banner, and the view's display, click and
 * display failure reach the listener of the shown ad.
 */
internal class BlueSeaBannerAdView(private val adView: BSXAdView) : MediationAdBase(), MediationBannerAd,
    BSXAdViewListener {

    override fun createView(request: MediationBannerAdRequest, listener: MediationAdListener): View {
        this.listener = listener
        adView.setAdViewListener(this)
        return adView
    }

    override fun isExpired(): Boolean {
        return super.isExpired() || adView.isExpired()
    }

    override fun onAdLoaded() {
    }

    override fun onAdDisplayed() {
        listener?.onAdImpression(this)
    }

    override fun onAdClicked() {
        listener?.onAdClicked(this)
    }

    override fun onAdDisplayFailed(error: AdError) {
        listener?.onAdFailedToShow(this, BlueSeaErrorMapper.toAdError(error))
    }

    override fun destroy() {
        super.destroy()
        // The SDK view is destroyed on the main thread.
        CASHandler.main { adView.destroy() }
    }
}
