package com.dalsaLix.manager.ads.helper.reward.flow

import android.os.SystemClock
import com.dalsaLix.manager.ads.AdRewardedType
import com.dalsaLix.manager.ads.adFormat
import com.dalsaLix.manager.ads.cas.CasSoundPolicy
import com.dalsaLix.manager.ads.helper.reward.cache.RewardedAdsCache
import com.dalsaLix.manager.ads.helper.reward.handler.RewardedAttemptHandler
import com.dalsaLix.manager.ads.helper.reward.placement.RewardedPlacementStrategy
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.helper.DeviceHelper
import io.reactivex.disposables.CompositeDisposable
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.ApplicationLoader
import org.telegram.ui.LaunchActivity

class RewardedFlowController(
    private val strategies: Map<AdPlacement, RewardedPlacementStrategy>,
    private val freshHandlerFactory: (RewardedAttemptKey) -> RewardedAttemptHandler,
    private val handlers: Map<RewardedAttemptKey, RewardedAttemptHandler>,
    private val rewardedCache: RewardedAdsCache,
    private val onShowFinished: (AdPlacement, AdRewardedType, String) -> Unit,
    private val onPreloadFinished: (AdPlacement, AdRewardedType, String) -> Unit,
    private val onControllerIdle: () -> Unit,
) {

    companion object {
        private val PRICE_COMPARE_KEYS: List<RewardedAttemptKey> = listOf(
            RewardedAttemptKey(AdRewardedType.MEDIATION, AdProvider.ADAPTY),
            RewardedAttemptKey(AdRewardedType.MEDIATION, AdProvider.SPLITS_ADAPTIVE),
        )
    }

    internal var currentSession: RewardedFlowSession? = null
    private var activeHandler: RewardedAttemptHandler? = null

    internal val taggedTimber = TaggedTimber(this)

    private val subscriptions = CompositeDisposable()
    private val rewardSubscriptions = CompositeDisposable()

    private fun dropHeldShow(session: RewardedFlowSession, outcome: String) {
        taggedTimber.d {
            "dropHeldShow() | outcome: $outcome, placement: ${session.request.placement}, heldMs: ${session.heldMs(SystemClock.elapsedRealtime())}"
        }
        trackDeferredOutcome(session, outcome)
        hideLoading(session)
        reportWebhookFallbackFailure(session, "held_$outcome")
        // The callback gets true only when the held show ended as "expired".
        session.request.loadingCallbacks?.heldShowDroppedCallback(outcome == "expired")?.let { callback ->
            AndroidUtilities.runOnUIThread { callback.invoke() }
        }
        clearCurrentHandler()
        // A dropped held show always ends the flow as "show_failed".
        finishFlow(session, "show_failed")
    }

    private fun enqueueDeferredError(
        session: RewardedFlowSession,
        message: String,
        reason: String,
    ) {
        // Messages pile up until the ad is dismissed; each new attempt clears them.
        session.deferredErrorMessages.add(message)

        taggedTimber.d {
            "enqueueDeferredError() | reason: $reason, count: ${session.deferredErrorMessages.size}, message: $message"
        }
    }

    fun finishFlow(session: RewardedFlowSession, reason: String) {
        // A stale session must not tear down state that now belongs to a newer flow, so only the
        // current session may finish.
        if (currentSession !== session) return

        taggedTimber.d { "finishFlow() | reason: $reason" }
        cancelAdLoadWatchdog()
        cancelAdShowWatchdog()
        cancelDeferredShowRunnables()
        cancelDismissTimeoutRunnable(session, "finish_flow_$reason")
        session.pauseVisibility(SystemClock.elapsedRealtime())
        cancelViewableImpression(session)
        trackFullscreenViewQuality(session)
        clearCurrentHandler()
        cancelPriceRace()
        cancelPreloadPair()

        if (!session.isErrorOnResumeScheduled) {
            showDeferredErrorsAfterAdDismiss(session)
        }
        clearActivityLifecycleCallbacks(session, restore = true)
        session.adVisible = false
        CasSoundPolicy.onFullscreenFlowFinished()

        if (session.mode != FlowMode.PRELOAD_ONLY) strategies[session.request.placement]?.onFlowFinished(reason)

        val pendingFallbackError = session.pendingWebhookFallbackError
        // With no pending fallback error, the finished callback fires right away; otherwise it
        // waits until the fallback has been tried below.
        val startFallbackNow = pendingFallbackError == null
        if (startFallbackNow) {
            fireOnFinished(session, reason)
        }

        val showFinishedType = computeShowFinishedType(session, reason)

        // Only preload-only flows report a finished preload, using the type the request asked for.
        val preloadFinishedType = when (session.mode) {
            FlowMode.PRELOAD_ONLY -> session.request.adRewardedType
            else -> null
        }
        val placement = session.request.placement
        // Runs while currentSession still points at this session, before it is cleared.
        releaseConsumedCacheSlot(session)
        currentSession = null
        subscriptions.clear()
        rewardSubscriptions.clear()

        // Callbacks run after currentSession has been cleared — next session sees clean state.

        if (showFinishedType != null) {
            onShowFinished(placement, showFinishedType, reason)
            // A price-compared show also reports the other compared types.
            if (session.isPriceCompared) {
                PRICE_COMPARE_KEYS
                    .map { it.type }
                    .filter { it != showFinishedType }
                    .forEach { onShowFinished(placement, it, reason) }
            }
        }
        if (preloadFinishedType != null) {
            onPreloadFinished(placement, preloadFinishedType, reason)
        }
        onControllerIdle()
        if (pendingFallbackError != null) {

            startWebhookFallback(session.request, pendingFallbackError)
            // If the fallback did not install a new session, the finished callback has not fired
            // yet, so it fires here and the fallback is reported as not started.
            if (currentSession == null) {
                fireOnFinished(session, reason)
                reportWebhookFallbackLost(session, pendingFallbackError, "not_started")
            }
        }
    }

    private fun handleTrackedAndResumedCallback(session: RewardedFlowSession) {
        val callback = session.request.loadingCallbacks?.onAdTrackedAndResumed ?: return
        val targetActivity = resolveTargetActivity(session)

        // The launch activity is not resumed yet, so any earlier lifecycle callbacks are swapped
        // for new ones that wait for the resume.
        if (targetActivity != null && !LaunchActivity.isResumed) {
            clearActivityLifecycleCallbacks(session)
            val callbacks = createActivityCallbacks(session, callback)
            session.activityLifecycleCallbacks = callbacks
            targetActivity.application?.registerActivityLifecycleCallbacks(callbacks)

            taggedTimber.d { "handleTrackedAndResumedCallback() | registered callbacks: $callbacks" }
        } else if (LaunchActivity.isResumed) {

            callback()
            session.resumeCallbackConsumed = true
        }
    }

    private fun keepLoadedInCache(
        strategy: RewardedPlacementStrategy,
        entry: FullscreenPriceRace.Entry,
        placement: AdPlacement,
    ) {
        // The entry's handler stops reporting to this flow before it is cached or destroyed.
        entry.handler.setSwapListener(null)
        // The cache already holds a live entry for this key: drop the loser.
        if (rewardedCache.hasLiveEntry(entry.key)) {
            taggedTimber.d { "priceCompare | loser dropped, slot held elsewhere | ${entry.key}" }
            entry.handler.destroy()
            return
        }

        rewardedCache.markLoaded(entry.key, entry.handler, warmScopeFor(strategy, entry.key, placement), placement)
    }

    private fun loadNextAttempt(session: RewardedFlowSession) {
        if (currentSession !== session) return
        cancelAdLoadWatchdog()
        // Timing from the previous attempt is cleared so it does not carry over to this one.
        session.currentAttemptStartedAt = null
        session.currentAttemptLoadDurationMs = null
        session.loadedAtMs = null

        // Each skip raises currentAttemptIndex before calling itself again, so the recursion ends
        // once the index reaches attempts.size.
        if (session.currentAttemptIndex >= session.attempts.size) {
            onAllAttemptsFailed(session)
            return
        }

        val key = session.attempts[session.currentAttemptIndex]
        val strategy = getStrategy(session.request.placement) ?: run {
            onAllAttemptsFailed(session)
            return
        }

        // Only NORMAL flows look in the cache; the other modes always load live.
        if (session.mode == FlowMode.NORMAL) {
            val cached = rewardedCache.consume(key, session.request.placement)
            // An unpaid fill taken from the cache is released instead of shown.
            val effectiveCached = if (cached != null && isUnpaidFill(session, strategy, cached)) {
                taggedTimber.d { "loadNextAttempt() | cache HIT dropped, interstitial fill under webhook | attempt: $key" }
                rewardedCache.release(key)
                null
            } else {
                cached
            }
            if (effectiveCached != null) {
                taggedTimber.d { "loadNextAttempt() | cache HIT | attempt: $key, placement: ${session.request.placement}" }
                session.currentAttempt = key
                session.adVisible = false
                session.adDismissed = false
                // Cache-hit attempts are marked warm.
                session.currentAttemptWarm = true
                // finishFlow releases this key through releaseConsumedCacheSlot.
                session.consumedCacheKey = key
                // Gives the time the ad was loaded. For example, an age of 30000 ms at
                // elapsedRealtime 100000 gives loadedAtMs 70000. It stays null when the cache
                // reports no age.
                session.loadedAtMs = rewardedCache.ageMs(key)?.let { SystemClock.elapsedRealtime() - it }
                session.deferredErrorMessages.clear()
                clearCurrentHandler()
                activeHandler = effectiveCached
                effectiveCached.setSwapListener(createAttemptListener(session, strategy, key, effectiveCached))

                val activity = resolveTargetActivity(session) ?: run {
                    onAttemptLoadFailed(session)
                    return
                }
                val showBlocker = resolveShowBlocker()
                if (showBlocker != null) {
                    deferShow(session, strategy, key, effectiveCached, showBlocker)
                    return
                }
                showLoadedAd(session, strategy, key, effectiveCached, activity)
                return
            }
            // A cache miss with failFast skips to the next attempt and never starts a network
            // load.
            if (session.request.failFastIfNoCache) {
                taggedTimber.d { "loadNextAttempt() | cache MISS + failFast | attempt: $key" }
                session.currentAttemptIndex++
                loadNextAttempt(session)
                return
            }
            if (!ApplicationLoader.isNetworkOnline()) {
                // No cache hit and no network: skip this attempt.

                taggedTimber.d { "loadNextAttempt() | cache MISS + offline | attempt: $key" }
                trackOfflineSkip(strategy, key)
                session.currentAttemptIndex++
                loadNextAttempt(session)
                return
            }
        }

        val adHandler = when (session.mode) {
            // Preload-only flows get a fresh handler from the factory; other modes take the shared
            // handler for the key.
            FlowMode.PRELOAD_ONLY -> freshHandlerFactory(key)
            else -> handlers[key]
        } ?: run {
            taggedTimber.e { "loadNextAttempt() | no handler for attempt $key (placement: ${session.request.placement})" }
            session.currentAttemptIndex++
            loadNextAttempt(session)
            return
        }

        session.currentAttempt = key
        session.currentShowData = null
        session.adVisible = false
        session.adDismissed = false
        session.currentAttemptWarm = false
        session.consumedCacheKey = null
        session.deferredErrorMessages.clear()
        clearCurrentHandler()
        activeHandler = adHandler
        notifyLiveLoadStarted(session, key.type)
        AnalyticsManager.trackEvent(
            AnalyticsEvent.ThirdsPartAdsLoad(
                strategy.adPlacement,
                key.provider.rawName,
                DeviceHelper.isVpnActive(),
                ApplicationLoader.isNetworkOnline(),
                adFormat(key.type)
            )
        )
        session.currentAttemptStartedAt = now()
        // The watchdog starts only after the start time of this attempt is recorded.
        startAdLoadWatchdog()
        val dispatch = {
            startAttemptLoad(
                controller = this,
                session = session,
                attemptIndex = session.currentAttemptIndex,
                handler = adHandler,
                strategy = strategy,
                key = key,
            )
        }
        dispatch()
    }

    /**
     * Finishes only once submission is done, no resume callback is pending and the ad is
     * dismissed; otherwise it returns and must be called again.
     */
    fun maybeFinishAfterRewardHandling(session: RewardedFlowSession) {
        if (currentSession !== session) {
            taggedTimber.d { "maybeFinishAfterRewardHandling() | skipped: stale_session" }
            return
        }
        if (session.isRewardSubmissionInProgress) {
            taggedTimber.d { "maybeFinishAfterRewardHandling() | waiting: submission_in_progress" }
            return
        }
        if (hasPendingResumeCallback(session)) {
            taggedTimber.d { "maybeFinishAfterRewardHandling() | waiting: pending_resume_callback" }
            return
        }
        if (!session.adDismissed) {
            taggedTimber.d { "maybeFinishAfterRewardHandling() | waiting: ad_not_dismissed_yet" }
            return
        }

        finishFlow(session, resolveTerminalReason(session))
    }

}
