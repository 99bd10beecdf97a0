package com.velvovik.sdk.screen

import android.app.Activity
import android.content.Context
import com.velvovik.internal.content.screen.ScreenAdManager
import com.velvovik.internal.content.screen.ScreenAdRequest
import com.velvovik.sdk.OnAdImpressionListener

/**
 * App Open ad content.
 *
 * Create instance:
 * ```
 * CASAppOpen casAppOpen = new CASAppOpen(context, casId);
 * ```
 *
 * Show ad call:
 * ```
 * if(casAppOpen.isLoaded()){
 *     casAppOpen.show(activity);
 * }
 * ```
 *
 * */
class CASAppOpen(
    context: Context?,
    casId: String
) : ScreenAdContent {

    private val screenAd = ScreenAdManager(context, casId)

    /**
     * The name, which may be null, is forwarded to the manager unchanged.
     */
    override fun setPlacement(name: String?) {
        screenAd.setPlacement(name)
    }

    /**
     * Sets the [OnAdImpressionListener].
     * Called when an ad is impression.
     * */
    override fun setOnImpressionListener(listener: OnAdImpressionListener?) {
        screenAd.impressionListener = listener
    }

    /**
     * Sets the [ScreenAdContentCallback].
     * Called when an [CASAppOpen] events is happen.
     * */
    override fun setContentCallback(contentCallback: ScreenAdContentCallback?) {
        (screenAd.request as ScreenAdRequest).contentCallback = contentCallback
    }

    /**
     * Load an ad.
     * */
    override fun load(context: Context?) {
        screenAd.load(context, 0)
    }

    /**
     * Returns `true` if the ad has been loaded and ready to display,
     * `false` otherwise.
     * */
    override fun isLoaded(): Boolean {
        // Readiness is whatever the manager's canShow reports.
        return screenAd.canShow()
    }

    /**
     * Show this ad if [isLoaded].
     * */
    fun show(activity: Activity?) {
        // A null activity is passed on to the manager as well.
        screenAd.setActivityAndLoad(activity, false)
    }

    override fun destroy() {
        screenAd.destroy()
    }
}
