package com.solrivia.mobile.bannerads

import android.view.View

/** Tells whether a view is viewable, using [BannerView.Companion.containerViewable]. */
internal class BannerViewDisplayTracker(private val receiver: BannerView.Companion) : (View) -> Boolean {
    /**
     * This only delegates to the companion, so no instance state is read.
     */
    override fun invoke(view: View): Boolean {
        return receiver.containerViewable(view)
    }
}
