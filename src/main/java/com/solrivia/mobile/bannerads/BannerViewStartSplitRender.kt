/*
 * Adapts BannerView.startSplitRender to a two-argument function type so it can be handed around as
 * a callback.
 */
package com.solrivia.mobile.bannerads

/** Bridges a split render request to [BannerView.startSplitRender]. */
internal class BannerViewStartSplitRender(private val receiver: BannerView) :
    (String, BannerSplitBidController.ShowDescriptor) -> Unit {
    override fun invoke(id: String, descriptor: BannerSplitBidController.ShowDescriptor) {
        // Passes id and descriptor through unchanged.
        receiver.startSplitRender(id, descriptor)
    }
}
