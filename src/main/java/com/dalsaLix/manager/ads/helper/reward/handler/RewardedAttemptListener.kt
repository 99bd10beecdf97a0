package com.dalsaLix.manager.ads.helper.reward.handler

import com.dalsaLix.manager.ads.AdRevenueInfo

/** Callbacks from per-network SDK. */
interface RewardedAttemptListener {
    /** Ad loaded. */
    fun onLoaded()
    /**
     * Either value may be null when the network supplies none.
     */
    fun onLoadFailed(errorCode: Int?, message: String?)
    /** Fullscreen presented. */
    fun onShown()
    /**
     * Either value may be null when the network supplies none.
     */
    fun onShowFailed(errorCode: Int?, message: String?)
    /** SDK failed to initialize. */
    fun onSdkInitFailed(error: String?)
    /** Ad was clicked. */
    fun onClicked()
    /** Reward earned. */
    fun onRewardSignal()
    /** View confirmed. */
    fun onViewed(adSource: String?)
    /** Ad dismissed. */
    fun onDismissed()
    /** Ad impression revenue reported. */
    fun onRevenuePaid(revenue: AdRevenueInfo) {}
}
