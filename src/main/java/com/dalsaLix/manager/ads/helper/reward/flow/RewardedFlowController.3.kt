package com.dalsaLix.manager.ads.helper.reward.flow

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.dalsaLix.manager.ads.AdRewardedType
import com.dalsaLix.manager.ads.config.AdsConfigManager
import com.dalsaLix.manager.ads.helper.reward.handler.RewardedAttemptHandler
import com.dalsaLix.manager.ads.helper.reward.placement.RewardedPlacementStrategy
import com.dalsaLix.manager.ads.helper.reward.planner.RewardedAttemptPlanner
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import org.telegram.messenger.AndroidUtilities
import org.telegram.ui.LaunchActivity

class RewardedFlowController {
    internal val taggedTimber = TaggedTimber(TAG)

    private val planner = RewardedAttemptPlanner()
    private val handlers: Map<AdRewardedType, RewardedAttemptHandler>
    private val onPreloadFinished: (AdPlacement, AdRewardedType, String) -> Unit
    private val deferredShowRunnable = Runnable {
    }

    /** Активная гонка цен; null, когда гонка не идёт. */
    private var priceRace: FullscreenPriceRace? = null
    private var preloadPair: PreloadPair? = null
    internal var currentSession: RewardedFlowSession? = null
    private var activeHandler: RewardedAttemptHandler? = null

    /** Загрузки, запущенные предзагрузкой. */
    private class PreloadPair(
        val loading: MutableList<PreloadPairMember>
    ) {
        var hasLoaded: Boolean = false
    }

    private class PreloadPairMember(
        val key: RewardedAttemptKey,
        val handler: RewardedAttemptHandler,
        val startedAt: Long = now()
    )

    // region—— Error display resume ——————————————————————————————————————————————————————————————

    /**
     * While the app is in background, the error is queued and shown once an activity is resumed.
     * Returns true if the error was queued for that.
     */
    private fun maybeScheduleErrorDisplayOnResume(
        errorMessage: String,
        session: RewardedFlowSession?
    ): Boolean {
        if (session == null) {
            return false
        }

        // If ad already dismissed, never "resume" show the error.
        if (session.isAdDismissed && !session.isAdVisible) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d(
                    "${taggedTimber.tagPrefix} maybeScheduleErrorDisplayOnResume() | skipped: ad_already_dismissed"
                )
            }
            return false
        }
        /**
         * Returning false means the caller dispatches the error at once.
         */
        if (LaunchActivity.isResumed) {
            // Already in foreground: caller may show immediately.
            return false
        }

        // Nobody listens for the resume => nothing to wait for.
        if (session.request.loadingCallbacks?.onAdTrackedAndResumed == null) {
            return false
        }
        /**
         * A second error during the same wait is only queued. One lifecycle callback per session
         * is registered at most.
         */
        if (session.isErrorOnResumeScheduled) {
            // A resume wait is already scheduled: just queue this error.
            enqueueDeferredError(session, errorMessage, "resume_wait_already_scheduled")
            return true
        }

        /**
         * Without a target activity or its application there is nothing to listen on, so the
         * caller shows the error immediately.
         */
        val targetActivity = resolveTargetActivity(session) ?: return false
        val application = targetActivity.application ?: return false

        /**
         * The error is queued before the flag is set and the callback registered, so the resume
         * handler always finds it in the list.
         */
        enqueueDeferredError(session, errorMessage, "resume_wait_schedule")

        session.isErrorOnResumeScheduled = true

        val callbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            }

            override fun onActivityStarted(activity: Activity) {
            }

            // Fires on the first resume of any activity in the application. The callback is
            // unregistered and the flag reset before showing, so the show can schedule a fresh
            // wait if it is still needed.
            override fun onActivityResumed(activity: Activity) {
                activity.application.unregisterActivityLifecycleCallbacks(this)
                session.errorResumeLifecycleCallbacks = null
                session.isErrorOnResumeScheduled = false
                showDeferredErrorsAfterAdDismiss(session)
            }

            override fun onActivityPaused(activity: Activity) {
            }

            override fun onActivityStopped(activity: Activity) {
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }

            override fun onActivityDestroyed(activity: Activity) {
            }
        }

        session.errorResumeLifecycleCallbacks = callbacks
        application.registerActivityLifecycleCallbacks(callbacks)

        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} maybeScheduleErrorDisplayOnResume() | registered callbacks: $callbacks"
            )
        }
        return true
    }
    // endregion—— Error display resume ——————————————————————————————————————————————————————————————

    // region—— Multi-подход A/B ——————

    /** Гонка цен решена — запускаем дальнейший flow с победителем. */
    private fun onPriceRaceDecided(
        session: RewardedFlowSession,
        strategy: RewardedPlacementStrategy,
        decision: FullscreenPriceRace.Decision
    ) {
        // Cleared before the stale check, so even a decision for an old session frees the race
        // slot.
        priceRace = null
        if (currentSession != session) {
            // Сессия уже отменена/сменена — аккуратно погасить загруженные в пустоту объявы.
            decision.winner?.takeIf { it.isOwned }?.handler?.destroy()
            decision.loadedLosers.forEach { it.handler.destroy() }
            return
        }
        cancelAdLoadWatchdog()

        val placement = session.request.placement
        if (StorageGateway.isLogsEnabled) {
            val winnerType = decision.winner?.key?.type
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} priceCompare | ${decision.summary} | winner: $winnerType, reason: ${decision.reason}, placement: $placement, status: ${if (decision.hasPreloaded) "preloaded" else "cold"}"
            )
        }

        trackPriceCompare(
            strategy,
            decision.winner?.key?.type,
            decision.reason,
            decision.hasPreloaded,
            decision.pricesCpm,
            decision.waitMs
        )

        // Загруженные проигравшие — в кэш.
        decision.loadedLosers.forEach { loser ->
            keepLoadedInCache(strategy, loser, placement)
        }

        val winner = decision.winner
        if (winner == null) {
            // Победителя нет.
            onAllAttemptsFailed(session)
            return
        }

        // Свой загруженный победитель показывается сразу, иначе — обычная загрузка.
        session.attempts = listOf(winner.key)
        session.currentAttemptIndex = 0

        // An owned winner is already loaded. Show state is reset and its race timings are carried
        // over, and the handler is rebound to this session's listener before showing.
        if (winner.isOwned) {
            session.currentAttempt = winner.key
            session.currentShowData = null
            session.isAdVisible = false
            session.isAdDismissed = false
            session.currentAttemptWarm = false
            session.consumedCacheKey = null
            session.currentAttemptStartedAt = winner.startedAt
            session.currentAttemptLoadDurationMs = winner.loadDurationMs
            activeHandler = winner.handler
            winner.handler.setSwapListener(
                createAttemptListener(session, strategy, winner.key, winner.handler)
            )
            proceedToShow(session, strategy, winner.key, winner.handler)
        } else {
            loadNextAttempt(session)
        }
    }

    /**
     * Забрать загрузки предзагрузки в свежую [RewardedFlowSession] и запустить по ним сравнение цен.
     */
    private fun promotePreloadIntoRace(
        session: RewardedFlowSession,
        request: RewardedFlowRequest,
        strategy: RewardedPlacementStrategy
    ) {
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} promotePreloadIntoRace() | type: ${request.adRewardedType}, currentAttempt: ${session.currentAttempt}, pair: ${preloadPair?.loading?.map { it.key.type }}"
            )
        }
        // Marks the preload finish as reported before the callback, so it is not reported a second
        // time for this session.
        session.onFinishedFired = true
        session.request.adRewardedType?.let { preloadedType ->
            onPreloadFinished(session.request.placement, preloadedType, "promoted_to_normal")
        }
        cancelAdLoadWatchdog()
        // Running loads are taken over before the new session replaces the current one.
        val takenAttempts = takeOverPreloadLoads(session)

        val promotedSession = RewardedFlowSession(
            request = request,
            targetActivity = session.targetActivity
        )
        // Must be current before the race starts, otherwise onPriceRaceDecided treats the decision
        // as stale and destroys the loads.
        currentSession = promotedSession
        strategy.onFlowStarted()

        // Attempts are rebuilt from config for the promoted request rather than copied from the
        // preload.
        promotedSession.attempts = planner.buildAttempts(
            strategy,
            request.adRewardedType,
            AdsConfigManager.adsConfig,
            handlers.keys,
            request
        )
        startPriceCompare(promotedSession, strategy, takenAttempts)
    }

    private fun promotePreloadToNormal(
        session: RewardedFlowSession,
        request: RewardedFlowRequest
    ) {
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} promotePreloadToNormal() | type: ${request.adRewardedType}, currentAttempt: ${session.currentAttempt}"
            )
        }
        // Unlike the race path, the other preload loads are cancelled here and only the session's
        // own attempt survives.
        cancelPreloadPair()
        session.onFinishedFired = true
        session.request.adRewardedType?.let { preloadedType ->
            onPreloadFinished(session.request.placement, preloadedType, "promoted_to_normal")
        }
        request.loadingCallbacks?.onLoadingStarted?.invoke()

        val preloadedAttempt = session.currentAttempt
        val preloadedHandler = activeHandler
        // Keeps the preload's progress but switches to NORMAL. onFinishedFired stays true so the
        // preload finish is not reported again.
        val promotedSession = RewardedFlowSession(
            request = request,
            attempts = session.attempts,
            currentAttemptIndex = session.currentAttemptIndex,
            currentAttempt = preloadedAttempt,
            currentShowData = session.currentShowData,
            targetActivity = session.targetActivity,
            mode = FlowMode.NORMAL,
            currentAttemptStartedAt = session.currentAttemptStartedAt,
            onFinishedFired = true
        )
        // Replaced before the strategy lookup, so a missing strategy reports an error with the
        // promoted session already current.
        currentSession = promotedSession

        val strategy = getStrategy(request.placement)
        if (strategy == null) {
            request.errorCallback("No placement strategy for ${request.placement}")
            return
        }
        // A preload attempt is in flight. Only its listener is rebound, so its load continues and
        // reports to the promoted session.
        if (preloadedAttempt != null && preloadedHandler != null) {
            preloadedHandler.setSwapListener(
                createAttemptListener(promotedSession, strategy, preloadedAttempt, preloadedHandler)
            )
            return
        }

        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} promotePreloadToNormal() | cold_path_fallback | type: ${request.adRewardedType}, failFastIfNoCache: ${request.failFastIfNoCache}"
            )
        }
        // No preloaded attempt: start the attempt chain from scratch.
        beginAttempts(promotedSession, strategy)
    }

    private fun scheduleDeferredShow(trigger: String, delayMs: Long) {
        val session = currentSession ?: return
        if (!session.isShowDeferred) {
            return
        }
        // Polling triggers are not logged, to keep repeated polls out of the log.
        if (trigger != "foreground_poll") {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d(
                    "${taggedTimber.tagPrefix} scheduleDeferredShow() | trigger: $trigger, delayMs: $delayMs"
                )
            }
        }
        // Cancel then repost, so at most one deferred show is pending and the latest delay wins.
        AndroidUtilities.cancelRunOnUIThread(deferredShowRunnable)
        AndroidUtilities.runOnUIThread(deferredShowRunnable, delayMs)
    }

    /**
     * После закрытия без награды ждём её ещё [DISMISSED_WITHOUT_REWARD_TIMEOUT_MS] мс,
     * затем завершаем через [finishOnDismissed], если сессия всё ещё текущая.
     */
    private fun scheduleDismissedWithoutRewardTimeout(
        session: RewardedFlowSession,
        strategy: RewardedPlacementStrategy,
        attempt: RewardedAttemptKey
    ) {
        val timeoutRunnable = Runnable {
            // A session replaced during the grace period is left untouched, including its stored
            // runnable.
            if (currentSession != session) {
                if (StorageGateway.isLogsEnabled) {
                    taggedTimber.timber.d(
                        "${taggedTimber.tagPrefix} scheduleDismissedWithoutRewardTimeout() | skipped: stale_session | attempt: $attempt"
                    )
                }
                return@Runnable
            }
            session.pendingDismissTimeoutRunnable = null
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d(
                    "${taggedTimber.tagPrefix} scheduleDismissedWithoutRewardTimeout() | grace_expired_without_reward | attempt: $attempt"
                )
            }
            finishOnDismissed(session, strategy, attempt)
        }
        // Kept on the session, and cleared when it runs for the current session.
        session.pendingDismissTimeoutRunnable = timeoutRunnable
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} scheduleDismissedWithoutRewardTimeout() | scheduled | attempt: $attempt, delayMs: $DISMISSED_WITHOUT_REWARD_TIMEOUT_MS"
            )
        }
        AndroidUtilities.runOnUIThread(timeoutRunnable, DISMISSED_WITHOUT_REWARD_TIMEOUT_MS)
    }

    /**
     * Отложенные ошибки после закрытия рекламы: каждая либо ждёт resume, либо показывается сразу.
     */
    internal fun showDeferredErrorsAfterAdDismiss(session: RewardedFlowSession) {
        if (session.deferredErrorMessages.isEmpty()) {
            return
        }

        // Snapshot and clear before the loop, so anything queued while it runs lands in an emptied
        // list and waits for a later pass instead of being handled in this one.
        val errorsToShow = session.deferredErrorMessages.toList()
        session.deferredErrorMessages.clear()

        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} showDeferredErrorsAfterAdDismiss() | count: ${errorsToShow.size}"
            )
        }

        // Once one error schedules a resume wait, every later error in this pass takes the
        // already-scheduled branch and is queued too, so none of them is shown before the resume.
        errorsToShow.forEach { errorMessage ->
            val canScheduleResumeWait = maybeScheduleErrorDisplayOnResume(
                errorMessage = errorMessage,
                session = session
            )
            if (canScheduleResumeWait) {
                return@forEach
            }

            dispatchErrorNow(errorMessage, session)
        }
    }

    companion object {
        /** Сколько ждать награду после закрытия рекламы, мс. */
        internal const val DISMISSED_WITHOUT_REWARD_TIMEOUT_MS = 1500L
    }

}
