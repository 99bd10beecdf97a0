package com.dalsaLix.manager.ads.helper.reward.handler

import com.dalsaLix.manager.ads.helper.reward.flow.RewardedShowData
import org.telegram.ui.LaunchActivity

/** Network-specific loader + presenter. */
interface RewardedAttemptHandler {
    /** Begin loading ad asynchronously. */
    fun load(activity: LaunchActivity, listener: RewardedAttemptListener)
    /** Present [data] to network SDK. */
    fun show(activity: LaunchActivity, data: RewardedShowData?)
    /** Cancel in-flight load. */
    fun cancel()
    /**
     * Releases the handler's ad and listener references.
     */
    fun destroy()
    /** Replaces the listener that receives the callbacks. */
    fun setSwapListener(listener: RewardedAttemptListener?)
    /**
     * Does nothing by default. Handlers without interstitial fill keep isInterstitialFill()
     * returning false.
     */
    fun setInterstitialFillAllowed(allowed: Boolean) {}
    fun isInterstitialFill(): Boolean = false

    /** Adapter name of the loaded ad. */
    fun getAdSource(): String?

    /**
     * Creative id of the loaded ad, or null when the network did not report it.
     */
    fun getCreativeId(): String?

    /**
     * Expected revenue of the loaded ad, or null when the network did not report it.
     */
    fun getExpectedRevenue(): Double?
}
