/*
 * Groups the optional callbacks a rewarded-ad flow can fire at each stage, from loading and
 * showing through rejection, revenue, reward submit, failure and expiry. Every callback is
 * nullable, so a caller supplies only the ones it needs. Instances come from the primary
 * constructor with named arguments, the six-argument secondary constructor, or the fluent Builder,
 * which copies its fields into the primary constructor. The expiry callback is private and is
 * reached only through heldShowDroppedCallback, which chooses between it and the show-failure
 * callback.
 */
package com.dalsaLix.manager.ads.helper.reward

import com.dalsaLix.manager.ads.AdRevenueInfo
import com.dalsaLix.fork.utils.Callbacks.Callback
import com.dalsaLix.fork.utils.Callbacks.Callback1

/**
 * Every parameter defaults to null, so any subset can be passed by name. onShowExpired is the only
 * private one, so other code cannot read it directly.
 */
class AdsLoadingCallbacks(
    val showLoading: Callback? = null,
    val hideLoading: Callback? = null,
    val onCancel: Callback? = null,
    val onAdTrackedAndResumed: Callback? = null,
    val onNoAdsAvailable: Callback? = null,
    val onFinished: Callback1<String>? = null,
    /** Fired when showing the rewarded ad failed. */
    val onShowFailed: Callback? = null,
    /** Fired when the impression flow ends dismissed without a reward. */
    val onDismissedWithoutReward: Callback? = null,
    /** Fired when an ad is requested while one is already showing or loading. */
    val onRejectedBusy: Callback1<String>? = null,
    /** Fired when an ad is requested before init has finished. */
    val onInitRejected: Callback? = null,
    /** Fired when an ad load starts. */
    val onLoadingStarted: Callback? = null,
    /** Fired when the ad has appeared on screen. */
    val onAdShowing: Callback1<Boolean>? = null,
    /** Fired when an ad impression generated revenue. */
    val onRevenuePaid: Callback1<AdRevenueInfo>? = null,
    /** Fired when a reward has been earned and the reward submit begins. */
    val onRewardSubmitStarted: Callback? = null,
    /** Fired when an ad was served and then expired without a reward. */
    private val onShowExpired: Callback? = null,
) {
    /**
     * Takes the six leading callbacks without defaults and leaves all the others null. The named
     * onShowFailed = null makes this delegation resolve to the primary constructor. Without it,
     * six positional arguments would match this constructor itself, and Kotlin would reject the
     * cyclic delegation.
     */
    constructor(
        showLoading: Callback?,
        hideLoading: Callback?,
        onCancel: Callback?,
        onAdTrackedAndResumed: Callback?,
        onNoAdsAvailable: Callback?,
        onFinished: Callback1<String>?,
    ) : this(
        showLoading,
        hideLoading,
        onCancel,
        onAdTrackedAndResumed,
        onNoAdsAvailable,
        onFinished,
        onShowFailed = null
    )

    /**
     * The callback to resolve a dropped held show.
     * Returns [onShowExpired] when [notify] is true and it is set; otherwise falls back to
     * [onShowFailed].
     */
    fun heldShowDroppedCallback(notify: Boolean): Callback? {
        // Worked cases: with notify true and an expiry callback set, that callback is returned.
        // With notify false, the expiry callback is ignored even when it is set. In either
        // fallback case the result is null if onShowFailed was never supplied, so callers must
        // handle null.
        val showExpired = onShowExpired
        return if (notify && showExpired != null) showExpired else onShowFailed
    }

    /**
     * The builder is mutable and every field starts null. A field stays null unless its setter is
     * called, and build passes nulls through unchanged.
     */
    class Builder {
        private var showLoading: Callback? = null
        private var hideLoading: Callback? = null
        private var onCancel: Callback? = null
        private var onAdTrackedAndResumed: Callback? = null
        private var onNoAdsAvailable: Callback? = null
        private var onFinished: Callback1<String>? = null
        private var onShowFailed: Callback? = null
        private var onDismissedWithoutReward: Callback? = null
        private var onRejectedBusy: Callback1<String>? = null
        private var onInitRejected: Callback? = null
        private var onLoadingStarted: Callback? = null
        private var onAdShowing: Callback1<Boolean>? = null
        /**
         * Besides a named primary-constructor argument, this field is the only way to supply the
         * private expiry callback.
         */
        private var onShowExpired: Callback? = null
        private var onRevenuePaid: Callback1<AdRevenueInfo>? = null
        private var onRewardSubmitStarted: Callback? = null

        /**
         * Each setter overwrites any earlier value and returns the same builder for chaining.
         * Passing null clears a callback that was set before.
         */
        fun showLoading(showLoading: Callback?): Builder {
            this.showLoading = showLoading
            return this
        }

        fun hideLoading(hideLoading: Callback?): Builder {
            this.hideLoading = hideLoading
            return this
        }

        fun onCancel(onCancel: Callback?): Builder {
            this.onCancel = onCancel
            return this
        }

        fun onAdTrackedAndResumed(onAdTrackedAndResumed: Callback?): Builder {
            this.onAdTrackedAndResumed = onAdTrackedAndResumed
            return this
        }

        fun onNoAdsAvailable(onNoAdsAvailable: Callback?): Builder {
            this.onNoAdsAvailable = onNoAdsAvailable
            return this
        }

        fun onFinished(onFinished: Callback1<String>?): Builder {
            this.onFinished = onFinished
            return this
        }

        fun onShowFailed(onShowFailed: Callback?): Builder {
            this.onShowFailed = onShowFailed
            return this
        }

        fun onDismissedWithoutReward(onDismissedWithoutReward: Callback?): Builder {
            this.onDismissedWithoutReward = onDismissedWithoutReward
            return this
        }

        fun onRejectedBusy(onRejectedBusy: Callback1<String>?): Builder {
            this.onRejectedBusy = onRejectedBusy
            return this
        }

        fun onInitRejected(onInitRejected: Callback?): Builder {
            this.onInitRejected = onInitRejected
            return this
        }

        fun onLoadingStarted(onLoadingStarted: Callback?): Builder {
            this.onLoadingStarted = onLoadingStarted
            return this
        }

        fun onAdShowing(onAdShowing: Callback1<Boolean>?): Builder {
            this.onAdShowing = onAdShowing
            return this
        }

        fun onRevenuePaid(onRevenuePaid: Callback1<AdRevenueInfo>?): Builder {
            this.onRevenuePaid = onRevenuePaid
            return this
        }

        fun onRewardSubmitStarted(onRewardSubmitStarted: Callback?): Builder {
            this.onRewardSubmitStarted = onRewardSubmitStarted
            return this
        }

        /**
         * This sets the callback that heldShowDroppedCallback returns when its notify argument is
         * true.
         */
        fun onShowExpired(onShowExpired: Callback?): Builder {
            this.onShowExpired = onShowExpired
            return this
        }

        /**
         * Named arguments keep each builder field matched to its parameter regardless of
         * declaration order. Each call creates a new instance holding the current references.
         * Setter calls made after build do not change instances that were already built, because
         * the constructor stores the references in vals.
         */
        fun build(): AdsLoadingCallbacks = AdsLoadingCallbacks(
            showLoading = showLoading,
            hideLoading = hideLoading,
            onCancel = onCancel,
            onAdTrackedAndResumed = onAdTrackedAndResumed,
            onNoAdsAvailable = onNoAdsAvailable,
            onFinished = onFinished,
            onShowFailed = onShowFailed,
            onDismissedWithoutReward = onDismissedWithoutReward,
            onRejectedBusy = onRejectedBusy,
            onInitRejected = onInitRejected,
            onLoadingStarted = onLoadingStarted,
            onAdShowing = onAdShowing,
            onRevenuePaid = onRevenuePaid,
            onRewardSubmitStarted = onRewardSubmitStarted,
            onShowExpired = onShowExpired
        )
    }

    /**
     * Each call returns a fresh Builder, so separate builders share no state.
     */
    companion object {
        fun builder() = Builder()
    }
}
