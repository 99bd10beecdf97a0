package com.solrivia.mobile.bannerads

import com.solrivia.mobile.ads.AdService

/** Reports a click on an element of the given scene to [service], if there is one. */
internal suspend fun sendSceneElementClick(service: AdService?, sceneIndex: Int, button: Int) {
    // A null service drops the click without reporting it anywhere.
    if (service == null) return
    service.onSceneElementClick(sceneIndex, button)
}
