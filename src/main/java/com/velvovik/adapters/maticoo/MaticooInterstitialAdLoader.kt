package com.velvovik.adapters.maticoo

import com.velvovik.internal.services.Services
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.sdk.base.CASHandler
import com.zmaticoo.sdk.ads.AdListener
import com.zmaticoo.sdk.ads.interstitial.InterstitialAd
import com.zmaticoo.sdk.flow.model.ComponentError

/**
 * Loads a Maticoo interstitial for the request as soon as it is made, and is the loaded ad itself:
 * shown through the SDK, whose display, click, reward and close reach the listener.
 */
internal open class MaticooInterstitialAdLoader(
    request: MediationScreenAdRequest,
    localExtra: Map<String, Any>
) : MediationAdBase(), MediationScreenAd, MediationAdLoader, AdListener {

    /** Pending request, set to null once answered so it gets at most one result. */
    private var request: MediationScreenAdRequest? = request
    private val ad: InterstitialAd by lazy { createAd(request) }

    init {
        unitId = request.unitId
        ad.setLocalExtra(localExtra)
        ad.setAdListener(this)
        ad.loadAd(request.getBidResponse())
    }

    protected open fun createAd(request: MediationScreenAdRequest): InterstitialAd {
        return InterstitialAd(Services.context, request.unitId)
    }

    override fun isExpired(): Boolean {
        return super.isExpired() || !ad.isReady()
    }

    override fun showScreen(listener: MediationAdListener) {
        this.listener = listener
        ad.show()
    }

    override fun onAdLoaded() {
        val unit = request ?: return
        request = null
        unit.onSuccess(this)
    }

    override fun onAdLoadFailed(error: ComponentError) {
        val unit = request ?: return
        request = null
        unit.onFailure(MaticooErrorMapper.toAdError(error))
    }

    override fun onAdDisplayed() {
        listener?.onAdImpression(this)
    }

    override fun onAdDisplayFailed(error: ComponentError) {
        listener?.onAdFailedToShow(this, MaticooErrorMapper.toAdError(error))
    }

    override fun onAdClicked() {
        listener?.onAdClicked(this)
    }

    override fun onRewarded() {
        listener?.onUserEarnedReward(this)
    }

    override fun onAdClosed() {
        listener?.onAdDismissed(this)
    }

    override fun destroy() {
        super.destroy()
        request = null
        // The SDK ad is destroyed on the main thread.
        CASHandler.main { ad.destroy() }
    }
}
