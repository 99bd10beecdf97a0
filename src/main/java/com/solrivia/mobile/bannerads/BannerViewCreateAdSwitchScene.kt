/*
 * Private function object that forwards a scene index to BannerView.switchScene.
 */
package com.solrivia.mobile.bannerads

private class BannerViewCreateAdSwitchScene(private val receiver: BannerView) : (Int) -> Unit {
    override fun invoke(sceneIndex: Int) {
        receiver.switchScene(sceneIndex)
    }
}
