package com.solrivia.mobile.bannerads

import com.solrivia.mobile.ads.AdView

/** Destroys every scene view; a failure on one view does not stop the others. */
internal fun destroySceneViews(sceneViews: List<AdView>) {
    // runCatching swallows each failure, so destroy is still called on every view.
    for (view in sceneViews) runCatching { view.destroy() }
}
