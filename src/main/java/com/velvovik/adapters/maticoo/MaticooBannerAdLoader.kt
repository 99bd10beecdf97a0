package com.velvovik.adapters.maticoo

import android.view.View
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.base.CASHandler
import com.zmaticoo.sdk.ads.AdListener
import com.zmaticoo.sdk.ads.banner.BannerAd
import com.zmaticoo.sdk.flow.model.ComponentError

/**
 * Loads a Maticoo banner for the request as soon as it is made, and is the loaded ad itself: its
 * view goes into the banner, and the view's display and clicks reach the listener.
 */
internal class MaticooBannerAdLoader(
    request: MediationBannerAdRequest,
    localExtra: Map<String, Any>
) : MediationAdBase(), MediationBannerAd, MediationAdLoader, AdListener {

    /** Pending request, set to null once answered so it gets at most one result. */
    private var request: MediationBannerAdRequest? = request
    private val banner = BannerAd(request.getContext(), request.unitId)

    init {
        unitId = request.unitId
        banner.setLocalExtra(localExtra)
        banner.setAdListener(this)
        banner.layoutParams = request.createAdLayout()
        banner.loadAd(request.getBidResponse())
    }

    override fun createView(request: MediationBannerAdRequest, listener: MediationAdListener): View {
        this.listener = listener
        return banner
    }

    override fun isExpired(): Boolean {
        return super.isExpired() || !banner.isReady()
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

    override fun onAdClicked() {
        listener?.onAdClicked(this)
    }

    override fun destroy() {
        super.destroy()
        request = null
        // The SDK view is destroyed on the main thread.
        CASHandler.main { banner.destroy() }
    }
}
