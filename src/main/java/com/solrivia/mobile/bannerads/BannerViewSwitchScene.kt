package com.solrivia.mobile.bannerads

/** Bridges a scene switch request to [BannerView.switchScene]. */
internal class BannerViewSwitchScene(private val receiver: BannerView) : (Int) -> Unit {
    /**
     * sceneIndex is passed on unchecked, so any range check is switchScene's job.
     */
    override fun invoke(sceneIndex: Int) {
        receiver.switchScene(sceneIndex)
    }
}
