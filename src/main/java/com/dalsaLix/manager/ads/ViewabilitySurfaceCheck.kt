package com.dalsaLix.manager.ads

import android.view.View

/**
 * Viewability surface check: tells whether a view is off the current story page, delegating to
 * [AdsRenderer.isOffCurrentStoryPage].
 */
internal class ViewabilitySurfaceCheck(private val renderer: AdsRenderer) : (View) -> Boolean {
    /**
     * Holds no state of its own; each call reads the renderer's current state.
     */
    override fun invoke(view: View): Boolean = renderer.isOffCurrentStoryPage(view)
}
