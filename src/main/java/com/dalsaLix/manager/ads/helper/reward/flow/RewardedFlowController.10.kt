package com.dalsaLix.manager.ads.helper.reward.flow

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.SystemClock
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.utils.Callbacks.Callback
import com.dalsaLix.manager.ads.AdRewardedType
import com.dalsaLix.manager.ads.FullscreenForegroundCheck
import com.dalsaLix.manager.ads.cas.CasSoundPolicy
import com.dalsaLix.manager.ads.helper.reward.cache.RewardedAdsCache
import com.dalsaLix.manager.ads.helper.reward.handler.RewardedAttemptHandler
import com.dalsaLix.manager.ads.helper.reward.placement.RewardedPlacementStrategy
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.debug.SentryHelper
import com.dalsaLix.utils.extentions.common.showForkErrorBulletin
import io.sentry.SentryLevel
import java.util.Locale
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.ApplicationLoader
import org.telegram.messenger.R
import org.telegram.messenger.SharedConfig
import org.telegram.ui.LaunchActivity

class RewardedFlowController(
    private val resourceManager: ResourceManager,
    private val rewardedCache: RewardedAdsCache,
    private val taggedTimber: TaggedTimber
) {

    companion object {
        /**
         * 90000 ms is 90 seconds; the show timeout uses the same value.
         */
        private const val TIMEOUT_LOAD = 90000L
        private const val TIMEOUT_SHOW = TIMEOUT_LOAD
    }

    var currentSession: RewardedFlowSession? = null
        private set

    private fun createActivityCallbacks(
        session: RewardedFlowSession,
        callback: Callback
    ): Application.ActivityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        override fun onActivityStarted(activity: Activity) {}

        override fun onActivityResumed(activity: Activity) {
            // Callbacks stay registered past their session, so an identity check makes a resume
            // after a newer session has started do nothing.
            if (currentSession !== session) return
            callback.invoke()
        }

        override fun onActivityPaused(activity: Activity) {}

        override fun onActivityStopped(activity: Activity) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {}
    }

    private fun resolveTerminalReason(session: RewardedFlowSession): String {
        // A non-REWARDED attempt, or no attempt, always ends as "dismissed" whatever the reward
        // flag says.
        if (session.currentAttempt?.type != AdRewardedType.REWARDED) {
            return "dismissed"
        }
        if (session.isRewardGranted) {
            return "reward_flow_completed"
        }
        return "dismissed_reward_failed"
    }

    private fun hasPendingResumeCallback(session: RewardedFlowSession): Boolean =
        session.request.loadingCallbacks?.onAdTrackedAndResumed != null && !session.isResumeCallbackConsumed

    private fun describeActiveSessionLock(session: RewardedFlowSession): String {
        // The first matching flag names the lock, from submitting down to awaiting_resume.
        val lock = when {
            session.isRewardSubmissionInProgress -> "submitting"
            session.isAdVisible -> "showing"
            session.isShowDeferred -> "deferred"
            session.isErrorOnResumeScheduled -> "error_on_resume"
            hasPendingResumeCallback(session) -> "awaiting_resume"
            else -> "unknown"
        }
        return session.request.placement.name.lowercase(Locale.US) + ":" + lock
    }

    private fun isStartLockedByActiveSession(session: RewardedFlowSession): Boolean =
        session.isRewardSubmissionInProgress ||
            session.isAdVisible ||
            session.isShowDeferred ||
            hasPendingResumeCallback(session) ||
            session.isErrorOnResumeScheduled

    private fun isActiveSessionStillLoading(session: RewardedFlowSession): Boolean =
        !session.isAdVisible &&
            !session.isAdDismissed &&
            !session.isUserRewardedCalled &&
            !session.isRewardSubmissionInProgress &&
            !session.isErrorOnResumeScheduled

    private fun onAttemptLoadFailed(session: RewardedFlowSession) {
        // A late failure from a session that is no longer current must not advance or reload it.
        if (currentSession !== session) {
            return
        }
        // Both timers and the handler are cleared before moving on, so a timer from the failed
        // attempt cannot fire again and skip the next attempt too.
        cancelAdLoadWatchdog()
        clearCurrentHandler()
        session.currentAttemptIndex++
        loadNextAttempt(session)
    }

    private fun showNoAdsAvailableWarning(session: RewardedFlowSession) {
        // No warning once the user has been rewarded.
        if (session.isUserRewardedCalled) return
        if (session.mode == FlowMode.PRELOAD_ONLY) return
        // A handled webhook fallback replaces every other warning.
        if (reportWebhookFallbackFailure(session, "no_ad")) return
        val noAdsCallback = session.request.loadingCallbacks?.onNoAdsAvailable
        if (noAdsCallback != null) {
            AndroidUtilities.runOnUIThread { noAdsCallback.invoke() }
            return
        }
        // Mini-app placements get no bulletin when they give no callback.
        if (session.request.placement == AdPlacement.MINI_APP) return
        // The message depends on whether the network is reachable.
        val messageId = if (ApplicationLoader.isNetworkOnline()) {
            R.string.ads_no_available
        } else {
            R.string.common_error_no_internet
        }
        AndroidUtilities.runOnUIThread {
            LaunchActivity.getSafeLastFragment()?.showForkErrorBulletin(resourceManager.getString(messageId))
        }
    }

    private fun showWarningWithAdsNoShowing(session: RewardedFlowSession) {
        if (session.isUserRewardedCalled) return
        if (reportWebhookFallbackFailure(session, "show_failed")) return
        val showFailedCallback = session.request.loadingCallbacks?.onShowFailed
        if (showFailedCallback != null) {
            AndroidUtilities.runOnUIThread { showFailedCallback.invoke() }
            return
        }
        if (session.request.placement == AdPlacement.MINI_APP) return
        AndroidUtilities.runOnUIThread {
            LaunchActivity.getSafeLastFragment()?.showForkErrorBulletin(
                forkString(R.string.ai_rewarded_show_ads_failed)
            )
        }
    }

    private fun showDismissedWithoutRewardWarning(session: RewardedFlowSession) {
        // No warning once the user has been rewarded; otherwise a caller callback replaces the
        // error callback.
        if (session.isUserRewardedCalled) return
        val dismissedWithoutRewardCallback = session.request.loadingCallbacks?.onDismissedWithoutReward
        if (dismissedWithoutRewardCallback != null) {
            AndroidUtilities.runOnUIThread { dismissedWithoutRewardCallback.invoke() }
            return
        }
        AndroidUtilities.runOnUIThread {
            if (StorageGateway.isLogsEnabled) {
                val message = "showDismissedWithoutRewardWarning isResumed:" + LaunchActivity.isResumed +
                    " errorCallback:" + session.request.errorCallback
                taggedTimber.timber.d(taggedTimber.tagPrefix + " " + message)
            }
            session.request.errorCallback.invoke(forkString(R.string.rewarded_watch_ad_to_end_to_get_reward))
        }
    }

    private fun showLoading(
        session: RewardedFlowSession,
        activity: LaunchActivity,
        show: () -> Unit
    ) {
        val callbacks = session.request.loadingCallbacks
        // A caller-supplied loader replaces the built-in dialog.
        if (callbacks?.showLoading != null) {
            callbacks.showLoading.invoke()
            return
        }
        activity.showLoadingDialog(true) { show.invoke() }
    }

    private fun hideLoading(
        session: RewardedFlowSession,
        activity: LaunchActivity? = resolveTargetActivity(session)
    ) {
        val callbacks = session.request.loadingCallbacks
        if (callbacks?.hideLoading != null) {
            callbacks.hideLoading.invoke()
            return
        }
        activity?.hideLoadingDialog()
    }

    fun notifyError(message: String, flowSession: RewardedFlowSession?) {
        // Order matters: an error raised while the ad is on screen waits for its dismissal, then a
        // resume-time display is tried, and only then is it shown at once.
        if (shouldDeferErrorUntilAdDismiss(flowSession)) {
            flowSession?.let { enqueueDeferredError(it, message, "ad_visible") }
            return
        }
        if (maybeScheduleErrorDisplayOnResume(message, flowSession)) {
            return
        }
        dispatchErrorNow(message, flowSession)
    }

    private fun shouldDeferErrorUntilAdDismiss(targetSession: RewardedFlowSession?): Boolean {
        val session = targetSession ?: return false
        // Only the current session with an ad on screen and not yet dismissed defers errors.
        return currentSession === session && session.isAdVisible && !session.isAdDismissed
    }

    private fun computeShowFinishedType(
        session: RewardedFlowSession,
        terminalReason: String
    ): AdRewardedType? {
        // Only NORMAL mode reports a finished type; other modes always get null.
        if (session.mode != FlowMode.NORMAL) return null
        return when (terminalReason) {
            "reward_flow_completed", "dismissed", "dismissed_reward_failed" ->
                session.currentAttempt?.type
            else -> null
        }
    }

    private fun releaseConsumedCacheSlot(session: RewardedFlowSession) {
        // A slot counts as used if the show was reported or the reward was called.
        val showSucceeded = session.adShowingNotified || session.isUserRewardedCalled
        session.consumedCacheKey?.let { rewardedCache.release(it, showSucceeded) }
    }

    private fun fireOnFinished(session: RewardedFlowSession, terminalReason: String) {
        // The flag is set before the callback is looked up, so onFinished fires at most once per
        // session even when no callback exists.
        if (session.isOnFinishedFired) return
        session.isOnFinishedFired = true
        val onFinished = session.request.loadingCallbacks?.onFinished ?: return
        AndroidUtilities.runOnUIThread {
            onFinished.invoke(terminalReason)
        }
    }

    private val adLoadWatchdogRunnable = Runnable {
        // Only the session current when the timer fires is checked.
        val currentSession = currentSession ?: return@Runnable
        if (!isActiveSessionStillLoading(currentSession)) {
            return@Runnable
        }
        // The timeout counts as a load failure only while the ad has not shown, been dismissed,
        // rewarded or queued an error; otherwise the flow has moved past loading and is left
        // alone.
        onAttemptLoadFailed(currentSession)
    }

    private fun startAdLoadWatchdog() {
        // Cancelling first keeps at most one pending load timeout.
        AndroidUtilities.cancelRunOnUIThread(adLoadWatchdogRunnable)
        AndroidUtilities.runOnUIThread(adLoadWatchdogRunnable, TIMEOUT_LOAD)
    }

    private fun cancelAdLoadWatchdog() {
        AndroidUtilities.cancelRunOnUIThread(adLoadWatchdogRunnable)
    }

    private val adShowWatchdogRunnable = Runnable {
        val session = currentSession ?: return@Runnable
        // Any sign that the show reached the user or queued an error cancels the fallback; only a
        // silent show moves on to the next attempt.
        val revealed = session.isAdVisible || session.isAdDismissed ||
            session.isUserRewardedCalled || session.isErrorOnResumeScheduled
        if (revealed) return@Runnable

        clearCurrentHandler()
        session.currentAttemptIndex++
        loadNextAttempt(session)
    }

    private fun startAdShowWatchdog() {
        AndroidUtilities.cancelRunOnUIThread(adShowWatchdogRunnable)
        AndroidUtilities.runOnUIThread(adShowWatchdogRunnable, TIMEOUT_SHOW)
    }

    private fun cancelAdShowWatchdog() {
        AndroidUtilities.cancelRunOnUIThread(adShowWatchdogRunnable)
    }

    private fun resolveShowBlocker(): RewardedShowBlocker? {
        val isResumed = LaunchActivity.isResumed
        // The front check runs only when LaunchActivity is resumed; a paused activity always
        // counts as not in front.
        val isAppInFront = isResumed &&
            FullscreenForegroundCheck.isAppInFront(ApplicationLoader.applicationContext)
        return RewardedShowBlocker.resolve(
            waitingForPasscode = SharedConfig.isWaitingForPasscodeEnter,
            isResumed = isResumed,
            isAppInFront = isAppInFront
        )
    }

    private fun proceedToShow(
        session: RewardedFlowSession,
        strategy: RewardedPlacementStrategy,
        key: RewardedAttemptKey,
        handler: RewardedAttemptHandler
    ) {
        val activity = resolveTargetActivity(session)
        if (activity == null) {
            onAttemptLoadFailed(session)
            return
        }
        // The load time is stamped before any deferral, whether the ad is shown now or held.
        session.loadedAtMs = SystemClock.elapsedRealtime()
        val blocker = resolveShowBlocker()
        if (blocker != null) {
            deferShow(session, strategy, key, handler, blocker)
            return
        }
        showLoadedAd(session, strategy, key, handler, activity)
    }

    private fun showLoadedAd(
        session: RewardedFlowSession,
        strategy: RewardedPlacementStrategy,
        key: RewardedAttemptKey,
        handler: RewardedAttemptHandler,
        activity: LaunchActivity
    ) {
        // Deferred state and queued retries are cleared first so a pending poll cannot start a
        // second show of the same ad.
        session.isShowDeferred = false
        session.lastLoggedBlocker = null
        cancelDeferredShowRunnables()
        session.currentShowData = strategy.showDataForAttempt(key, session.request)
        CasSoundPolicy.onFullscreenFlowStarted()
        // The watchdog is armed before show so a show that never reveals still advances to the
        // next attempt.
        startAdShowWatchdog()
        handler.show(activity, session.currentShowData)
    }

    private fun scheduleForegroundPoll() {
        // While held, the foreground state is polled once per second.
        scheduleDeferredShow(reason = "foreground_poll", delayMs = 1_000L)
    }

    private val deferredShowExpiryRunnable = Runnable {
        checkDeferredShowExpiry()
    }

    private fun scheduleDeferredShowExpiry(session: RewardedFlowSession) {
        val expiresInMs = session.msUntilHoldExpires(
            SystemClock.elapsedRealtime(),
            deferredShowTtlMs()
        ) ?: return
        // Only one expiry check is kept pending; when no hold time is returned nothing is
        // scheduled.
        AndroidUtilities.cancelRunOnUIThread(deferredShowExpiryRunnable)
        AndroidUtilities.runOnUIThread(deferredShowExpiryRunnable, expiresInMs)
    }

    private fun checkDeferredShowExpiry() {
        val session = currentSession ?: return
        if (!session.isShowDeferred) return
        val expiresInMs = session.msUntilHoldExpires(
            SystemClock.elapsedRealtime(),
            deferredShowTtlMs()
        ) ?: return
        // Not yet expired, so re-arm for the remaining time instead of dropping the held show.
        if (expiresInMs > 0) {
            AndroidUtilities.runOnUIThread(deferredShowExpiryRunnable, expiresInMs)
            return
        }
        reportHeldShowNotReleased(session)
        dropHeldShow(session, reason = "expired")
    }

    private fun reportHeldShowNotReleased(session: RewardedFlowSession) {
        val blocker = resolveShowBlocker()
        // Report only when nothing blocks the show or the sole blocker is NOT_FOREGROUND; a
        // passcode or paused activity explains the hold.
        if (blocker != null && blocker != RewardedShowBlocker.NOT_FOREGROUND) return
        SentryHelper.captureIssue(
            title = "rewarded_deferred_show_not_released",
            message = "A held rewarded show expired while the app was open",
            tags = mapOf(
                "ad_placement" to session.request.placement.name,
                "ad_provider" to (session.currentAttempt?.provider?.rawName ?: ""),
                "blocker" to (blocker?.analyticsName ?: "none"),
                "not_in_front" to notInFrontTag()
            ),
            level = SentryLevel.WARNING
        )
    }

    private fun reportNotForegroundRetriesExhausted(
        session: RewardedFlowSession,
        key: RewardedAttemptKey,
        handler: RewardedAttemptHandler
    ) {
        SentryHelper.captureIssue(
            title = "rewarded_not_foreground_retries_exhausted",
            message = "A show kept being refused as not in foreground, the loaded ad is dropped",
            tags = mapOf(
                "ad_placement" to session.request.placement.name,
                "ad_type" to key.type.name,
                "ad_source" to (session.currentAdSource ?: handler.adSource ?: ""),
                "is_resumed" to LaunchActivity.isResumed.toString(),
                "not_in_front" to notInFrontTag()
            ),
            level = SentryLevel.WARNING
        )
    }

    private fun notInFrontTag(): String =
        FullscreenForegroundCheck.notInFrontReason(ApplicationLoader.applicationContext) ?: "none"

}
