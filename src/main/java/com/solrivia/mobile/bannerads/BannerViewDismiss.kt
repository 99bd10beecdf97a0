package com.solrivia.mobile.bannerads

/** Bridges a dismiss request to [BannerView.dismiss]. */
internal class BannerViewDismiss(private val receiver: BannerView) : () -> Unit {
    /**
     * Holds a strong reference, so the view stays reachable while this callback does.
     */
    override fun invoke() {
        receiver.dismiss()
    }
}
