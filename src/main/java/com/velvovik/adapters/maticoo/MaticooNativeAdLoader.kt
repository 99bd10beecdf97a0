package com.velvovik.adapters.maticoo

import android.view.ViewGroup
import com.velvovik.internal.services.Services
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.nativead.NativeAdAssetViews
import com.zmaticoo.sdk.ads.AdListener
import com.zmaticoo.sdk.ads.nativead.NativeAd
import com.zmaticoo.sdk.flow.model.ComponentError

/**
 * Loads a Maticoo native ad for the request as soon as it is made; a loaded ad is handed on as
 * [MaticooNativeAdContent].
 */
internal class MaticooNativeAdLoader(
    request: MediationNativeAdRequest,
    localExtra: Map<String, Any>
) : MediationAdLoader, AdListener {

    /** Pending request, set to null once answered so it gets at most one result. */
    private var request: MediationNativeAdRequest? = request
    private val nativeAd = NativeAd(Services.context, request.unitId)

    init {
        nativeAd.setLocalExtra(localExtra)
        nativeAd.setAdListener(this)
        nativeAd.loadAd(request.getBidResponse())
    }

    override fun onAdLoaded() {
        val unit = request ?: return
        request = null
        val content = MaticooNativeAdContent(nativeAd)
        content.unitId = unit.unitId
        unit.onSuccess(content)
    }

    override fun onAdLoadFailed(error: ComponentError) {
        val unit = request ?: return
        request = null
        nativeAd.destroy()
        unit.onFailure(MaticooErrorMapper.toAdError(error))
    }
}

/**
 * A loaded Maticoo native ad: its assets, and the SDK's display and click tracking of the app's
 * view, reported to the listener.
 */
internal class MaticooNativeAdContent(private val nativeAd: NativeAd) : MediationNativeAdContent(), AdListener {

    init {
        headline = nativeAd.title
        body = nativeAd.description
        callToAction = nativeAd.callToAction
        nativeAd.setAdListener(this)
    }

    override fun isExpired(): Boolean {
        return super.isExpired() || !nativeAd.isReady()
    }

    override fun onRenderedInView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAdAssetViews,
        listener: MediationAdListener
    ) {
        super.onRenderedInView(view, container, assets, listener)
        nativeAd.registerView(view, assets.callToActionView)
    }

    override fun onAdLoaded() {
    }

    override fun onAdLoadFailed(error: ComponentError) {
    }

    override fun onAdDisplayed() {
        listener?.onAdImpression(this)
    }

    override fun onAdClicked() {
        listener?.onAdClicked(this)
    }

    override fun destroy() {
        super.destroy()
        // The SDK ad is destroyed on the main thread.
        CASHandler.main { nativeAd.destroy() }
    }
}
