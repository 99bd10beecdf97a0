/*
 * Adapts a native ad to mediation native content. At construction it copies the text and icon
 * assets into the base fields and registers itself as the ad's event listener. Rendering creates a
 * single NativeMediaView, or reuses it, and registers the rendered asset views with the SDK for
 * clicks and impressions. Detach unregisters them again. Impression, click and show-failure events
 * go to the inherited listener, while completion and close are ignored. destroy drops the cached
 * media view and closes the ad through CASHandler.main.
 */
package com.velvovik.adapters.displayio

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.calsavex.ads.ads.Ad
import com.calsavex.ads.ads.supers.NativeAdInterface
import com.calsavex.ads.components.NativeMediaView
import com.calsavex.ads.exceptions.DIOError
import com.calsavex.ads.listeners.AdEventListener
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.nativead.NativeAdAssetViews

internal class DisplayIoNativeAd(
    private val ad: Ad,
    private val nativeAd: NativeAdInterface
) : MediationNativeAdContent(), AdEventListener {

    private var mediaView: NativeMediaView? = null

    init {
        headline = nativeAd.headline
        body = nativeAd.body
        callToAction = nativeAd.callToAction
        advertiser = nativeAd.advertiser
        price = nativeAd.price
        icon = nativeAd.iconDrawable
        iconUri = nativeAd.iconUri
        hasVideoContent = nativeAd.hasVideoContent()
        // Media content is always reported, because createMediaContentView always supplies a
        // NativeMediaView.
        hasMediaContent = true
        hasAdChoices = nativeAd.privacy != null
        ad.setEventListener(this)
    }

    override fun createAdChoicesContentView(context: Context): View? {
        val privacyUrl = nativeAd.privacy
        // A null or blank privacy URL gives no ad choices view.
        return if (privacyUrl.isNullOrBlank()) null else createAdChoicesContent(context, privacyUrl)
    }

    override fun createMediaContentView(context: Context): View? {
        // The view is cached so the renderer and onRenderedInView both use the same
        // NativeMediaView instance.
        return mediaView ?: NativeMediaView(context).also { mediaView = it }
    }

    override fun destroy() {
        super.destroy()
        // Dropping the cache means a later createMediaContentView call builds a fresh view.
        mediaView = null
        CASHandler.main {
            ad.close()
        }
    }

    override fun onDetachFromView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAdAssetViews
    ) {
        // The SDK's view registration is released before the base class handles the detach.
        nativeAd.unregisterView()
        super.onDetachFromView(view, container, assets)
    }

    override fun onFailedToShow(ad: Ad, reason: DIOError) {
        listener?.onAdFailedToShow(this, DisplayIOErrorMapper.toAdError(reason))
    }

    override fun onShown(ad: Ad) {
        listener?.onAdImpression(this)
    }

    override fun onClicked(ad: Ad) {
        listener?.onAdClicked(this)
    }

    override fun onAdCompleted(ad: Ad) {
    }

    override fun onClosed(ad: Ad) {
    }

    override fun onRenderedInView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAdAssetViews,
        listener: MediationAdListener
    ) {
        // This cast holds because createMediaContentView only ever returns a NativeMediaView.
        val mediaView = createMediaContentView(view.context) as NativeMediaView
        nativeAd.registerViewForInteraction(
            view,
            mediaView,
            assets.iconView,
            assets.headlineView,
            assets.callToActionView
        )
    }
}
