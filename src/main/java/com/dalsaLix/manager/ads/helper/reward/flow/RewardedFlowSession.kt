package com.dalsaLix.manager.ads.helper.reward.flow

import android.app.Activity
import android.app.Application
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.model.analytics.AdImpressionCounters
import java.lang.ref.WeakReference

/**
 * Mutable per-flow runtime state.
 */
class RewardedFlowSession(
    val request: RewardedFlowRequest,
    val deferredErrorMessages: MutableList<String?> = mutableListOf(),
    var attempts: List<RewardedAttemptKey> = emptyList(),
    var currentAttemptIndex: Int = 0,
    // Key of the attempt currently loading or presented.
    var currentAttempt: RewardedAttemptKey? = null,
    var currentShowData: RewardedShowData? = null,
    var isUserRewardedCalled: Boolean = false,
    var isRewardSubmissionInProgress: Boolean = false,
    var isRewardGranted: Boolean = false,
    var isAdVisible: Boolean = false,
    var isAdDismissed: Boolean = false,
    var isResumeCallbackConsumed: Boolean = false,
    var isErrorOnResumeScheduled: Boolean = false,
    var activityLifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null,
    var errorResumeLifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null,
    var targetActivity: WeakReference<Activity>? = null,
    var isOnFinishedFired: Boolean = false,
    val mode: FlowMode = request.mode,
    var isCurrentAttemptWarm: Boolean = false,
    var currentAttemptStartedAt: Long? = null,
    var consumedCacheKey: RewardedAttemptKey? = null,
    var loadingDialogShown: Boolean = false,
    var liveLoadStartedNotified: Boolean = false,
    var adShowingNotified: Boolean = false,
    isViewTracked: Boolean = false,
    private var isClickTracked: Boolean = false,
    clickCount: Int = 0,
    var currentAdSource: String? = null,
    var impressionCounters: AdImpressionCounters? = null,
    var currentAttemptLoadDurationMs: Long? = null,
    var adShownAtMs: Long? = null,
    visibleMsAccumulated: Long = 0L,
    var isViewQualityReported: Boolean = false,
    var viewableMinMs: Long? = null,
    private var isViewableImpressionReported: Boolean = false,
    var viewableImpressionRunnable: Runnable? = null,
    var preloadAttemptStartedNotified: Boolean = false,
    var pendingDismissTimeoutRunnable: Runnable? = null,
    var keepLoadingNoticeShown: Boolean = false,
    // Load anchor for the hold TTL in [msUntilHoldExpires].
    var loadedAtMs: Long? = null,
    var isShowDeferred: Boolean = false,
    // Set on the first deferral; anchor for [heldMs].
    private var showDeferredAtMs: Long? = null,
    private var isDeferredOutcomeReported: Boolean = false,
    private var notForegroundShowFailures: Int = 0,
    var lastLoggedBlocker: RewardedShowBlocker? = null,
    var isPriceCompared: Boolean = false,
    var pendingWebhookFallbackError: String? = null,
) {

    // Plain constructor parameters re-exposed with private setters, so only markViewed,
    // markClicked and pauseVisibility can change these values after construction.
    var isViewTracked: Boolean = isViewTracked
        private set

    var clickCount: Int = clickCount
        private set

    var visibleMsAccumulated: Long = visibleMsAccumulated
        private set

    fun attemptDurationMs(nowMs: Long = now()): Long? =
        currentAttemptStartedAt?.let { nowMs - it }

    fun pauseVisibility(nowMs: Long) {
        adShownAtMs?.let {
            // Clamped at zero so a clock reading earlier than the anchor never subtracts visible
            // time; clearing the anchor keeps a second pause from counting the same span twice.
            visibleMsAccumulated += (nowMs - it).coerceAtLeast(0L)
            adShownAtMs = null
        }
    }

    fun resumeVisibility(nowMs: Long) {
        // Restarts the anchor only while the ad is visible and not dismissed, and only if no span
        // is running, so repeated resumes keep the first anchor.
        if (isAdVisible && !isAdDismissed && adShownAtMs == null) {
            adShownAtMs = nowMs
        }
    }

    // Example: 3000 ms accumulated, anchor at 10000, now 12500 gives 3000 + 2500 = 5500.
    fun visibleMs(nowMs: Long): Long =
        visibleMsAccumulated + (adShownAtMs?.let { (nowMs - it).coerceAtLeast(0L) } ?: 0L)

    /** null = no threshold set or already reported; 0 = already reached; otherwise remaining time. */
    fun msUntilViewable(nowMs: Long): Long? {
        val required = viewableMinMs ?: return null
        if (isViewableImpressionReported) return null
        // Example: viewableMinMs 2000 and 5500 ms visible gives 0, not -3500.
        return (required - visibleMs(nowMs)).coerceAtLeast(0L)
    }

    fun markViewableImpression(nowMs: Long): Boolean {
        // A null result (no threshold or already reported) also returns false, so the flag is set
        // at most once.
        if (msUntilViewable(nowMs) != 0L) return false
        isViewableImpressionReported = true
        return true
    }

    /** True only for the first view of the impression. */
    fun markViewed(): Boolean {
        if (isViewTracked) return false
        isViewTracked = true
        return true
    }

    /** True only for the first click of the impression; [clickCount] keeps counting every click. */
    fun markClicked(): Boolean {
        // Incremented before the first-click check, so every click is counted even when this
        // returns false.
        clickCount++
        if (isClickTracked) return false
        isClickTracked = true
        return true
    }

    /**
     * Marks the show as deferred. Returns true only for the first deferral.
     */
    fun markShowDeferred(nowMs: Long): Boolean {
        // The flag is set on every call, but the anchor keeps the first deferral time.
        isShowDeferred = true
        if (showDeferredAtMs != null) return false
        showDeferredAtMs = nowMs
        return true
    }

    /** How long the loaded ad has waited since the first deferral; null if the show was never deferred. */
    fun heldMs(nowMs: Long): Long? = showDeferredAtMs?.let { (nowMs - it).coerceAtLeast(0L) }

    /** Remaining hold time from the ad LOAD anchor. Unlike [heldMs], it is not extended by retries. */
    fun msUntilHoldExpires(nowMs: Long, holdMs: Long): Long? =
        loadedAtMs?.let { (holdMs - (nowMs - it)).coerceAtLeast(0L) }

    /** True once the ad is visible or dismissed, or loaded without being deferred. */
    fun hasShowStarted(): Boolean = isAdVisible || isAdDismissed || (loadedAtMs != null && !isShowDeferred)

    /**
     * Returns true only once, and only if the show was deferred.
     */
    fun markDeferredOutcomeReported(): Boolean {
        if (showDeferredAtMs == null || isDeferredOutcomeReported) return false
        isDeferredOutcomeReported = true
        return true
    }

    /** True while retries remain, false once the not-foreground limit is already exhausted. */
    fun tryDeferAfterNotForeground(limit: Int): Boolean {
        // Example: limit 2 allows two deferrals; the third call returns false and the counter
        // stays at 2. A limit of 0 or less never defers.
        if (notForegroundShowFailures >= limit) return false
        notForegroundShowFailures++
        return true
    }
}
