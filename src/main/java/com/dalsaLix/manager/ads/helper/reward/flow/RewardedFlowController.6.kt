package com.dalsaLix.manager.ads.helper.reward.flow

import com.dalsaLix.manager.ads.AdRewardedType
import com.dalsaLix.manager.ads.adFormat
import com.dalsaLix.manager.ads.config.AdsConfigManager
import com.dalsaLix.manager.ads.helper.reward.handler.RewardedAttemptHandler
import com.dalsaLix.manager.ads.helper.reward.placement.AdRewardedPrecheckResult
import com.dalsaLix.manager.ads.helper.reward.placement.RewardedPlacementStrategy
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.utils.extentions.autoDispose
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.debug.SentryHelper
import com.dalsaLix.utils.extentions.common.showLooperToast
import com.dalsaLix.utils.extentions.rx.subscribeWithErrorHandle
import io.reactivex.disposables.CompositeDisposable
import java.lang.ref.WeakReference
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.R
import org.telegram.ui.LaunchActivity

/**
 * Runs one rewarded flow at a time through currentSession; async callbacks compare their session
 * to it by identity and do nothing once it has been replaced.
 */
class RewardedFlowController(
    private val schedulersProvider: SchedulersProvider,
    internal val resourceManager: ResourceManager,
    private val onNeedResetSdkInitState: () -> Unit,
    internal val taggedTimber: TaggedTimber,
) {

    private val subscriptions = CompositeDisposable()

    /**
     * At most one session; a preload session can be promoted in place instead of being replaced.
     */
    internal var currentSession: RewardedFlowSession? = null
    private var activeHandler: RewardedAttemptHandler? = null

    /**
     * hasLoaded starts false and is the only mutable state of the pair.
     */
    private class PreloadPair(val loading: List<PreloadPairMember>) {
        var hasLoaded: Boolean = false
    }

    /**
     * startedAt defaults to construction time, so a timeout reports time since the member was
     * created.
     */
    private class PreloadPairMember(
        val key: RewardedAttemptKey,
        val handler: RewardedAttemptHandler,
        val startedAt: Long = now(),
    )

    private fun trackFullscreenViewableImpression(
        session: RewardedFlowSession,
        key: RewardedAttemptKey?,
        handler: RewardedAttemptHandler?,
        currentTime: Long,
    ) {
        if (key == null) return
        val viewableMinMs = session.viewableMinMs ?: return
        /**
         * The event is sent only when the session accepts the mark; otherwise nothing is tracked
         * or cancelled.
         */
        if (!session.markViewableImpression(currentTime)) return
        /**
         * Once the impression is recorded, the pending viewable check for this session is no
         * longer needed.
         */
        cancelViewableImpression(session)
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} trackFullscreenViewableImpression() | placement: ${session.request.placement}, " +
                    "attempt: $key, visibleMs: ${session.visibleMs(currentTime)}",
            )
        }
        AnalyticsManager.trackEvent(
            AnalyticsEvent.AdViewableImpression(
                session.request.placement,
                key.provider.rawName,
                key.type.adFormat(),
                session.currentAdSource ?: handler?.adSource,
                viewableMinMs,
                AdsConfigManager.adsConfig.viewableMinPercent(),
                session.impressionCounters,
            ),
        )
    }

    /**
     * Returns true only for the current normal session of this placement, while its ad is neither
     * visible nor dismissed, and only the first time, so callers can show the notice once.
     */
    fun markKeepLoadingNoticeShown(placement: AdPlacement): Boolean {
        val session = currentSession ?: return false
        if (session.mode != FlowMode.NORMAL) return false
        if (session.request.placement != placement) return false
        if (session.isAdVisible || session.isAdDismissed) return false
        if (session.keepLoadingNoticeShown) return false
        session.keepLoadingNoticeShown = true
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} markKeepLoadingNoticeShown() | placement: $placement, attempt: ${session.currentAttempt}",
            )
        }
        return true
    }

    fun start(request: RewardedFlowRequest) {
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} start() | placement: ${request.placement}, adType: ${request.adRewardedType}, " +
                    "shouldShowLoading: ${request.shouldShowLoading}, mode: ${request.mode}, " +
                    "failFastIfNoCache: ${request.failFastIfNoCache}",
            )
        }

        // A normal request for the placement that is being preloaded takes over the preload session.
        currentSession
            ?.takeIf {
                // A request with no ad type matches a preload of any type; a typed request must
                // match the preload's type.
                request.mode == FlowMode.NORMAL &&
                    it.mode == FlowMode.PRELOAD_ONLY &&
                    it.request.placement == request.placement &&
                    (request.adRewardedType == null ||
                        it.request.adRewardedType == request.adRewardedType)
            }
            ?.let { preloadSession ->
                val strategy = getStrategy(request.placement)
                // Both branches return, so the preload session is reused and no new precheck is
                // run.
                if (strategy != null && isPriceCompareApplicable(request, strategy)) {
                    promotePreloadIntoRace(preloadSession, request, strategy)
                    return
                }
                promotePreloadToNormal(preloadSession, request)
                return
            }

        currentSession?.let { active ->
            if (isStartLockedByActiveSession(active)) {
                if (StorageGateway.isLogsEnabled) {
                    taggedTimber.timber.d(
                        "${taggedTimber.tagPrefix} start() | skipped: active_session_locked | activePlacement: ${active.request.placement}, " +
                            "activeType: ${active.request.adRewardedType}, isRewardSubmissionInProgress: ${active.isRewardSubmissionInProgress}, " +
                            "isAdVisible: ${active.isAdVisible}, isAdDismissed: ${active.isAdDismissed}, hasPendingResumeCallback: ${hasPendingResumeCallback(active)}, isErrorOnResumeScheduled: ${active.isErrorOnResumeScheduled}",
                    )
                }
                // A busy callback, when given, takes precedence over the toast and the error
                // callback and runs on the UI thread.
                val busyCallback = request.loadingCallbacks?.onRejectedBusy
                if (busyCallback != null) {
                    val reason = describeActiveSessionLock(active)
                    AndroidUtilities.runOnUIThread { busyCallback.invoke(reason) }
                } else if (isActiveSessionStillLoading(active)) {
                    showLooperToast(resourceManager.getString(R.string.rewarded_ad_keeps_loading_in_background), false)
                } else {
                    request.errorCallback(resourceManager.getString(R.string.rewarded_processing_in_progress))
                }
                return
            }
            // An unlocked session is cancelled before the new one is created, even if the new one
            // then fails to start.
            cancelCurrentFlowInternal("restart_flow", false)
        }

        val strategy = getStrategy(request.placement) ?: run {
            request.errorCallback("No placement strategy for ${request.placement}")
            return
        }

        // With no activity this returns without calling the error callback, and any previous
        // session is already cancelled.
        val activity = request.activity ?: LaunchActivity.instance ?: return

        val session = RewardedFlowSession(request = request, activityRef = WeakReference(activity))
        // Set before the precheck so the identity checks in its callbacks see this session.
        currentSession = session
        // Preload-only sessions do not notify the strategy that a flow started.
        if (session.mode != FlowMode.PRELOAD_ONLY) strategy.onFlowStarted()

        strategy.performPrecheck(activity)
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle(
                onError = {
                    if (currentSession === session) {
                        hideLoading(session)
                        notifyError(resourceManager.getString(R.string.connecting_error), session)
                        finishFlow(session, "precheck_crash")
                    }
                },
            ) { result ->
                // Stale result: a subsequent start() swapped the session.
                if (currentSession !== session) return@subscribeWithErrorHandle
                when (result) {
                    is AdRewardedPrecheckResult.Ok -> beginAttempts(session, strategy)
                    is AdRewardedPrecheckResult.Blocked -> {
                        hideLoading(session)
                        // When the webhook fallback reports the failure, the user message is not
                        // shown.
                        if (!reportWebhookFallbackFailure(session, "precheck_blocked")) {
                            notifyError(result.userMessage, session)
                        }
                        finishFlow(session, "precheck_blocked")
                    }
                    is AdRewardedPrecheckResult.Error -> {
                        // Only the error branch reports its cause; a blocked result does not.
                        reportPrecheckFailure(session, result.cause)
                        hideLoading(session)
                        if (!reportWebhookFallbackFailure(session, "precheck_error")) {
                            notifyError(result.userMessage, session)
                        }
                        finishFlow(session, "precheck_error")
                    }
                }
            }
            .autoDispose(subscriptions)
    }

    /**
     * Dismissed branch: drops the handler, warns when no reward was delivered, and only finalizes
     * the flow when no reward submission or resume callback is still pending.
     */
    private fun finishOnDismissed(
        session: RewardedFlowSession,
        strategy: RewardedPlacementStrategy,
        key: RewardedAttemptKey,
    ) {
        // A dismiss for a replaced session is ignored.
        if (currentSession !== session) return
        clearCurrentHandler()

        // For rewarded ads (onUserEarnedReward was not called)
        if (key.type == AdRewardedType.REWARDED && !session.isUserRewardedCalled) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.e(
                    "${taggedTimber.tagPrefix} onDismissed() | dismissed_without_reward_signal | attempt: $key, placement: ${session.request.placement}, isRewardSubmissionInProgress: ${session.isRewardSubmissionInProgress}",
                )
            }
            // A rewarded ad with no reward signal finishes at once, without waiting for a pending
            // submission or resume callback.
            showDismissedWithoutRewardWarning(session)
            finishFlow(session, "dismissed_without_reward")
            return
        }

        // Check state flags for interstitial and other terminal cases
        if (!session.isUserRewardedCalled) {
            // Send statistics if user didn't receive reward
            if (session.isPriceCompared) {
                // The no-reward report and warning are made only when prices were compared.
                reportInterstitialWithoutReward(
                    session,
                    strategy,
                    key,
                )
                // MINI_APP gets no warning.
                if (session.request.placement != AdPlacement.MINI_APP) {
                    showDismissedWithoutRewardWarning(session)
                }
            }
            // Every no-reward dismiss that reaches here consumes the resume callback, with or
            // without a price compare.
            consumePendingResumeCallback(session, "dismissed_without_reward_signal")
        }

        showDeferredErrorsAfterAdDismiss(session)

        // Finalize here only if no reward submission or resume callback is pending.
        if (!session.isRewardSubmissionInProgress && !hasPendingResumeCallback(session)) {
            finishFlow(session, resolveTerminalReason(session))
        }
    }

    /**
     * Terminal cleanup when every format attempt failed.
     */
    private fun onAllAttemptsFailed(session: RewardedFlowSession) {
        if (currentSession !== session) return

        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.e("${taggedTimber.tagPrefix} onAllAttemptsFailed() | all rewarded attempts failed")
        }
        // Watchdog, handler and SDK init state are reset before the loading view is hidden and the
        // warning shown.
        cancelAdLoadWatchdog()
        clearCurrentHandler()
        onNeedResetSdkInitState.invoke()
        hideLoading(session)

        showNoAdsAvailableWarning(session)
        finishFlow(session, "all_attempts_failed")
    }

    /**
     * Watchdog handler for [PreloadPair]: tracks a load timeout for every still-loading member,
     * then cancels the pair and finishes it.
     */
    private fun onPreloadPairTimeout(session: RewardedFlowSession, pair: PreloadPair) {
        // Timeouts are tracked only when the placement still has a strategy; elapsed time is now
        // minus startedAt, for example 16000 - 1000 = 15000 ms.
        getStrategy(session.request.placement)?.let { strategy ->
            pair.loading.forEach { member ->
                trackLoadTimeout(
                    strategy,
                    member.key,
                    now() - member.startedAt,
                )
            }
        }
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.e("${taggedTimber.tagPrefix} adLoadWatchdogRunnable | preload of both formats timed out")
        }
        // The pair is cancelled before it is finished.
        cancelPreloadPair()
        finishPreloadPair(session, pair)
    }

    /**
     * Watchdog handler for [FullscreenPriceRace]: tracks a load timeout for every entry still
     * `Loading`, then lets the race settle via [FullscreenPriceRace.onTimeout].
     */
    private fun onPriceRaceTimeout(session: RewardedFlowSession, race: FullscreenPriceRace) {
        // Only entries still loading are tracked; an entry with no startedAt reports a null
        // duration.
        getStrategy(session.request.placement)?.let { strategy ->
            race.entries
                .filter { it.state == FullscreenPriceRace.State.LOADING }
                .forEach { entry ->
                    trackLoadTimeout(
                        strategy,
                        entry.key,
                        entry.startedAt?.let { now() - it },
                    )
                }
        }
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.e("${taggedTimber.tagPrefix} adLoadWatchdogRunnable | price compare timeout exceeded")
        }
        // The race decides the outcome itself; the flow is not finished here.
        race.onTimeout()
    }

    private fun reportDeferredShowLost(session: RewardedFlowSession) {
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.e("${taggedTimber.tagPrefix} showDeferredIfPossible() | held show lost its attempt or handler")
        }
        SentryHelper.captureIssue(
            "rewarded_deferred_show_lost",
            "A held rewarded show lost its attempt or handler and was dropped",
            mapOf(
                "ad_placement" to session.request.placement.name,
                "has_attempt" to (session.currentAttempt != null).toString(),
                "has_handler" to (activeHandler != null).toString(),
            ),
        )
        // After reporting, the held show is dropped with the reason show_failed.
        dropHeldShow(session, "show_failed")
    }
}
