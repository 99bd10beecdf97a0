/*
 * Wraps a loaded placement ad so it can be shown either as an inline banner view or as a
 * full-screen ad. createView and showScreen both store the mediation listener and register this
 * object as the ad's event listener before showing. SDK events are then forwarded to that listener
 * through safe calls, so events that arrive before either call are dropped. destroy closes the ad
 * after the base cleanup.
 */
package com.velvovik.adapters.displayio

import android.view.View
import com.calsavex.ads.ads.Ad
import com.calsavex.ads.containers.InlineContainer
import com.calsavex.ads.exceptions.DIOError
import com.calsavex.ads.listeners.AdEventListener
import com.calsavex.ads.placements.InlinePlacementInterface
import com.calsavex.ads.placements.Placement
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationScreenAd

internal class DisplayIoBannerAd(
    private val placement: Placement,
    private val ad: Ad
) : MediationAdBase(), MediationBannerAd, MediationScreenAd, AdEventListener {

    override fun createView(
        request: MediationBannerAdRequest,
        listener: MediationAdListener
    ): View {
        this.listener = listener
        ad.setEventListener(this)
        // createView needs an inline placement; the container for this ad's request id is bound to
        // the new view.
        val inlinePlacement = placement as InlinePlacementInterface
        val adView = InlineContainer.getAdView(request.context)
        // The view takes its size from the request's adaptive layout.
        adView.layoutParams = request.createAdaptiveAdLayout()
        inlinePlacement.getContainer(ad.requestId).bindTo(adView);
        return adView
    }

    override fun showScreen(listener: MediationAdListener) {
        this.listener = listener
        ad.setEventListener(this)
        // Shows the ad on the current activity when there is one, and falls back to the plain
        // context.
        ad.showAd(listener.contextService.activityOrNull ?: listener.contextService.context);
    }

    override fun destroy() {
        super.destroy()
        ad.close()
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

    override fun onClosed(ad: Ad) {
        listener?.onAdDismissed(this)
    }

    override fun onAdCompleted(ad: Ad) {
        // Completion of the ad is reported to the listener as an earned reward.
        listener?.onUserEarnedReward(this)
    }
}
