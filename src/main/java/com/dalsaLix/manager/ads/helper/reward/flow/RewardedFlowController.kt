/*
 * Runs one rewarded or interstitial ad flow at a time for an ad placement. It runs the placement
 * strategy's precheck and asks the planner for an ordered list of provider and format attempts. It
 * then races CAS rewarded against CAS interstitial by price, warms both formats into the cache, or
 * walks the attempts one by one, taking each from the cache or loading it fresh. A loaded ad is
 * shown at once, or held while a passcode or background state blocks it. The attempt listeners
 * then drive visibility tracking, reward submission, deferred errors and cleanup. The mutable
 * state lives in currentSession, activeHandler, priceRace and preloadPair. finishFlow and
 * cancelCurrentFlowInternal clear currentSession before they fire the outer callbacks and
 * onControllerIdle, so those callbacks may start a new flow.
 */
package com.dalsaLix.manager.ads.helper.reward.flow

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.SystemClock
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.utils.Callbacks.Callback
import com.dalsaLix.manager.ads.AdErrorClassifier
import com.dalsaLix.manager.ads.AdRevenueInfo
import com.dalsaLix.manager.ads.AdRevenueReporter
import com.dalsaLix.manager.ads.AdRewardedType
import com.dalsaLix.manager.ads.AdsImpressionCounters
import com.dalsaLix.manager.ads.FullscreenForegroundCheck
import com.dalsaLix.manager.ads.NetHealthAdsRegistry
import com.dalsaLix.manager.ads.adFormat
import com.dalsaLix.manager.ads.appopen.AppOpenAdManager
import com.dalsaLix.manager.ads.cas.CasSoundPolicy
import com.dalsaLix.manager.ads.config.AdsConfigManager
import com.dalsaLix.manager.ads.helper.reward.cache.RewardedAdsCache
import com.dalsaLix.manager.ads.helper.reward.handler.MainThreadRewardedAttemptListener
import com.dalsaLix.manager.ads.helper.reward.handler.RewardedAttemptHandler
import com.dalsaLix.manager.ads.helper.reward.handler.RewardedAttemptListener
import com.dalsaLix.manager.ads.helper.reward.placement.AdRewardedPrecheckResult
import com.dalsaLix.manager.ads.helper.reward.placement.RewardedPlacementStrategy
import com.dalsaLix.manager.ads.helper.reward.planner.RewardedAttemptPlanner
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.network.handlers.impl.ApiErrorHandler
import com.dalsaLix.storage.data.network.interceptor.integrity.IntegrityKeyManager
import com.dalsaLix.storage.data.network.model.error.ErrorModel
import com.dalsaLix.storage.data.network.model.error.analyticsName
import com.dalsaLix.storage.data.network.model.error.firebase.ErrorStatus
import com.dalsaLix.storage.data.network.model.error.firebase.IntegrityErrorStatus
import com.dalsaLix.storage.data.utils.extentions.autoDispose
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.advertisement.AdErrorClass
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.advertisement.AdsProvider
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.utils.extensions.getStackTrace
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.debug.SentryHelper
import com.dalsaLix.utils.extentions.common.isNetworkIssue
import com.dalsaLix.utils.extentions.common.showForkErrorBulletin
import com.dalsaLix.utils.extentions.common.showLooperToast
import com.dalsaLix.utils.extentions.rx.subscribeWithErrorHandle
import com.dalsaLix.utils.helper.DeviceHelper
import io.reactivex.disposables.CompositeDisposable
import io.sentry.SentryLevel
import java.lang.ref.WeakReference
import java.security.GeneralSecurityException
import java.security.ProviderException
import java.util.Locale
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.ApplicationLoader
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.R
import org.telegram.messenger.SharedConfig
import org.telegram.ui.Components.ForegroundDetector
import org.telegram.ui.LaunchActivity

/**
 * handlers holds the shared, reusable handler for each attempt key, and NORMAL flows load through
 * it; freshHandlerFactory builds new handlers for preload flows and price compare entries, which
 * may return null for a key. onShowFinished and onPreloadFinished receive the placement, the
 * format and a reason string, and the reason carries a prefix such as "preempted_" or "cancelled_"
 * when a flow was cut short.
 */
class RewardedFlowController(
    private val planner: RewardedAttemptPlanner = RewardedAttemptPlanner(),
    private val strategies: Map<AdPlacement, RewardedPlacementStrategy>,
    private val handlers: MutableMap<RewardedAttemptKey, RewardedAttemptHandler>,
    private val schedulersProvider: SchedulersProvider,
    internal val resourceManager: ResourceManager,
    private val integrityKeyManager: IntegrityKeyManager,
    private val onNeedResetSdkInitState: () -> Unit,
    private val rewardedCache: RewardedAdsCache,
    private val freshHandlerFactory: (RewardedAttemptKey) -> RewardedAttemptHandler?,
    // Called once the controller has no active session left.
    private val onControllerIdle: () -> Unit,
    private val onShowFinished: (AdPlacement, AdRewardedType, String) -> Unit,
    private val onPreloadFinished: (AdPlacement, AdRewardedType, String) -> Unit,
    private val onPreloadAttemptStarted: (AdPlacement, AdRewardedType) -> Unit,
) {
    /**
     * Handler of the attempt now loading, held or on screen. clearCurrentHandler either cancels it
     * or, for a cache-served handler, only detaches its listener. Code that hands a handler to the
     * cache sets this to null first, so that a later clear does not cancel it.
     */
    private var activeHandler: RewardedAttemptHandler? = null
    /**
     * The single live flow, or null while idle. Listeners and posted runnables compare their
     * captured session against this by identity and do nothing once a newer session replaces it or
     * the flow ends.
     */
    internal var currentSession: RewardedFlowSession? = null
    /**
     * Non-null only while both compare formats are being warmed in parallel. A preload pair or a
     * price race in progress counts as "in flight", which keeps both applicability checks from
     * starting another.
     */
    private var preloadPair: PreloadPair? = null
    /**
     * Non-null only while a price race is undecided. onPriceRaceDecided and cancelPriceRace reset
     * it first, so race listeners whose isCurrent check compares against it ignore later events.
     */
    private var priceRace: FullscreenPriceRace? = null
    /**
     * Holds the precheck subscription. Both exits clear it, so a precheck result arriving after a
     * flow ends is dropped.
     */
    private val subscriptions = CompositeDisposable()
    /**
     * Holds the reward submit subscription. It is cleared on both exits, which drops the result of
     * a submit still in flight.
     */
    private val rewardSubscriptions = CompositeDisposable()

    /**
     * Builds the attempts from the strategy, the requested format, the ads config, the registered
     * handler keys and the request, and resets the index to the first one. It then picks how to
     * run them. The price race is checked first, so it wins when both the race and the preload
     * pair would apply. Otherwise the attempts are walked in order.
     */
    private fun beginAttempts(session: RewardedFlowSession, strategy: RewardedPlacementStrategy) {
        val attempts = planner.buildAttempts(strategy, session.request.adRewardedType, AdsConfigManager.adsConfig, handlers.keys, session.request)
        taggedTimber.d { "beginAttempts() | placement: ${session.request.placement}, attempts: $attempts" }
        session.attempts = attempts
        session.currentAttemptIndex = 0
        // An empty plan is reported as a CONFIG error with the "no_attempts" summary and goes
        // straight to the all-failed path. That path shows the no-ads warning and ends the flow.
        if (attempts.isEmpty()) {
            AnalyticsManager.trackEvent(
                AnalyticsEvent.ThirdsPartAdsError(
                    strategy.adPlacement,
                    DeviceHelper.isVpnActive(),
                    ApplicationLoader.isNetworkOnline(),
                    null,
                    "no_attempts",
                    "unknown",
                    AdErrorClass.CONFIG,
                    null,
                    "no_attempts",
                )
            )
            onAllAttemptsFailed(session)
            return
        }
        if (isPriceCompareApplicable(session.request, strategy)) {
            startPriceCompare(session, strategy)
        } else if (isPreloadPairApplicable(session, strategy)) {
            startPreloadPair(session, strategy)
        } else {
            loadNextAttempt(session)
        }
    }

    /**
     * Exit that abandons the current flow without a terminal outcome; it does nothing while idle.
     * finishLoading false leaves the loading UI up, which a restart relies on. callCancelCallback
     * invokes the request's onCancel. suppressRefill keeps a cancelled preload from reporting its
     * format as finished. releaseHandlers destroys every shared handler afterwards.
     */
    private fun cancelCurrentFlowInternal(
        reason: String,
        finishLoading: Boolean = true,
        callCancelCallback: Boolean = false,
        suppressRefill: Boolean = false,
        releaseHandlers: Boolean = false,
    ) {
        val session = currentSession ?: return
        taggedTimber.d { "cancelCurrentFlowInternal() | reason: $reason, suppressRefill: $suppressRefill" }
        // A submit in flight loses its result here, because rewardSubmissions is cleared below and
        // its callbacks then fail the current-session check. This is reported as a warning. The
        // reason is cut at its first colon, so "show_failed:x" is tagged "show_failed".
        if (session.isRewardSubmissionInProgress) {
            SentryHelper.captureIssue(
                type = rewardIssueType("rewarded_submit_cancelled", session),
                message = "Rewarded flow cancelled while the reward submit was in flight, its result is dropped",
                tags = mapOf(
                    "cancel_reason" to reason.substringBefore(':'),
                    "ad_provider" to (session.currentAttempt?.provider?.rawName ?: ""),
                ),
                level = SentryLevel.WARNING,
            )
        }
        // Timers are cancelled before visibility is paused and reported, so no watchdog, hold or
        // viewable-impression runnable can fire on a session that is being torn down.
        cancelAdLoadWatchdog()
        cancelAdShowWatchdog()
        cancelDeferredShowRunnables()
        trackDeferredOutcome(session, "cancelled")
        cancelDismissTimeoutRunnable(session, "cancel_$reason")
        session.pauseVisibility(SystemClock.elapsedRealtime())
        cancelViewableImpression(session)
        // Runs after pauseVisibility so the reported viewed time covers the visible span up to
        // this moment.
        trackFullscreenViewQuality(session)
        clearCurrentHandler()
        // Called while currentSession is still set, so the loaded race entries can still be cached
        // under this session's strategy and are not destroyed.
        cancelPriceRace()
        cancelPreloadPair()
        clearActivityLifecycleCallbacks(session)
        session.deferredErrorMessages.clear()
        session.isErrorOnResumeScheduled = false
        // There are two sources of a refusal that was never paid: an integrity refusal still
        // waiting for its webhook fallback, or this session being that fallback while no reward
        // arrived. The fallback's own refusal is not reported when the user cancelled the loading
        // dialog or a new start() restarted the flow.
        val pendingRefusal = session.pendingWebhookFallbackError
            ?: session.request.webhookFallbackRefusal
                ?.takeUnless { session.isUserRewardedCalled || reason == "loading_cancelled" || reason == "restart_flow" }
        if (pendingRefusal != null) {
            reportWebhookFallbackLost(session, pendingRefusal, "cancelled_${reason.substringBefore(':')}")
        }
        session.isAdVisible = false
        CasSoundPolicy.onFullscreenFlowFinished()
        if (finishLoading) hideLoading(session)
        if (callCancelCallback) session.request.loadingCallbacks?.onCancel?.invoke()
        // Preload sessions never called onFlowStarted on the strategy, so they do not report a
        // finish to it either.
        if (session.mode != FlowMode.PRELOAD_ONLY) strategies[session.request.placement]?.onFlowFinished(reason)
        fireOnFinished(session, reason)
        // Runs before currentSession is cleared and returns the cache slot this flow consumed. The
        // flag passed with it says whether the ad was shown or rewarded.
        releaseConsumedCacheSlot(session)
        // Only a preload that was not told to suppress its refill reports its format. Example: a
        // PRELOAD_ONLY REWARDED session cancelled with reason "x" calls onShowFinished with
        // "preempted_x", then onPreloadFinished with "cancelled_x".
        val preloadType = if (!suppressRefill && session.mode == FlowMode.PRELOAD_ONLY) {
            session.request.adRewardedType
        } else {
            null
        }
        val placement = session.request.placement
        // The session is cleared before the outer callbacks run, so any of them may call start()
        // and find the controller idle.
        currentSession = null
        subscriptions.clear()
        rewardSubscriptions.clear()
        if (preloadType != null) {
            onShowFinished(placement, preloadType, "preempted_$reason")
        }
        if (preloadType != null) {
            onPreloadFinished(placement, preloadType, "cancelled_$reason")
        }
        // Used by onDestroy. Shared handlers are destroyed only after the session state is gone.
        if (releaseHandlers) handlers.values.forEach { it.destroy() }
        onControllerIdle()
    }

    /**
     * Removes the pending post-dismiss grace runnable, if there is one, and clears its slot.
     * onRewardSignal reads that slot to tell whether a reward arrived late.
     */
    private fun cancelDismissTimeoutRunnable(session: RewardedFlowSession, reason: String) {
        val runnable = session.pendingDismissTimeoutRunnable ?: return
        AndroidUtilities.cancelRunOnUIThread(runnable)
        session.pendingDismissTimeoutRunnable = null
        taggedTimber.d { "cancelDismissTimeoutRunnable() | reason: $reason" }
    }

    /**
     * Abandons an undecided race. priceRace is reset first so the race listeners go stale at once.
     */
    private fun cancelPriceRace() {
        val race = priceRace ?: return
        priceRace = null
        val session = currentSession
        val strategy = session?.let { getStrategy(it.request.placement) }
        // Once the session is already gone, the entries that loaded are destroyed rather than
        // cached.
        if (session == null || strategy == null) {
            // Without a session and strategy the loaded ads can't be cached, so release them.
            race.cancel().forEach { it.handler.destroy() }
            return
        }
        taggedTimber.d { "priceCompare | cancelled | placement: ${session.request.placement}" }
        // A cancelled race is still reported with whatever prices it collected and how long it
        // waited. Its target type is null, which becomes "none".
        trackPriceCompare(
            strategy = strategy,
            targetType = null,
            fallbackSubtype = "cancelled",
            isPreload = race.hasPreloaded,
            rawPrices = race.pricesCpm(),
            decidedAtMs = race.waitedMs,
        )
        // race.cancel() returns the entries that finished loading, and each one goes to the cache
        // for this placement.
        race.cancel().forEach { keepLoadedInCache(strategy, it, session.request.placement) }
    }

    /**
     * Marks the request's onAdTrackedAndResumed as spent without invoking it, so
     * maybeFinishAfterRewardHandling stops waiting for a resume. It does nothing when no resume
     * callback is pending.
     */
    internal fun consumePendingResumeCallback(session: RewardedFlowSession, reason: String) {
        if (!hasPendingResumeCallback(session)) return
        session.isResumeCallbackConsumed = true
        taggedTimber.d { "consumePendingResumeCallback() | reason: $reason" }
    }

    /**
     * Holds a loaded ad instead of showing it. Sound is released and the show watchdog stops,
     * while the hold expiry takes over as the time limit. loadedAtMs is set only when still empty,
     * so a cache hit keeps its original load time. markShowDeferred records the hold and reports
     * whether this is the first deferral, and only the first deferral is tracked in analytics.
     */
    private fun deferShow(
        session: RewardedFlowSession,
        strategy: RewardedPlacementStrategy,
        key: RewardedAttemptKey,
        handler: RewardedAttemptHandler,
        blocker: RewardedShowBlocker,
    ) {
        // The show watchdog stays off while the show is deferred; the deferral has its own expiry.
        cancelAdShowWatchdog()
        // Release the fullscreen sound policy while the show waits.
        CasSoundPolicy.onFullscreenFlowFinished()
        val now = SystemClock.elapsedRealtime()
        if (session.loadedAtMs == null) session.loadedAtMs = now
        val isFirst = session.markShowDeferred(now)
        taggedTimber.d { "deferShow() | blocker: ${blocker.analyticsName}, placement: ${session.request.placement}, attempt: $key, isFirstDeferral: $isFirst" }
        if (isFirst) AnalyticsManager.trackEvent(
            AnalyticsEvent.ThirdsPartAdsShowDeferred(
                adPlacement = strategy.adPlacement,
                adProvider = key.provider.rawName,
                deferReason = blocker.analyticsName,
                adSource = session.currentAdSource ?: handler.getAdSource(),
            )
        )
        scheduleDeferredShowExpiry(session)
        // A background state produces no lifecycle event that this controller listens for, so the
        // controller polls about once a second. A held passcode or resume blocker is released by
        // the passcode observer or by resumeCallbacks.
        if (blocker == RewardedShowBlocker.NOT_FOREGROUND) scheduleForegroundPoll()
    }

    // Never drop an error silently: route it to the waiting error callback,
    // a Bulletin (foreground), or a toast (background).
    private fun dispatchErrorNow(message: String?, session: RewardedFlowSession?) {
        // A request error callback takes the message whether or not the app is in the foreground.
        // A null message arrives as an empty string on every route.
        val weakCallback = session?.request?.errorCallback
        if (weakCallback != null) {
            taggedTimber.d { "dispatchErrorNow() | route: weak_error_callback | message: $message" }
            weakCallback.invoke(message.orEmpty())
            return
        }
        val visibleActivity = LaunchActivity.instance
        val fragment = LaunchActivity.getSafeLastFragment()
        // A Bulletin needs a live LaunchActivity that is resumed and has a last fragment; without
        // any of these the message becomes a toast.
        if (visibleActivity != null && LaunchActivity.isResumed && fragment != null) {
            taggedTimber.d { "dispatchErrorNow() | route: bulletin | message: $message" }
            fragment.showForkErrorBulletin(message.orEmpty())
        } else {
            taggedTimber.d { "notifyError() | showLooperToast | $message | stack: ${getStackTrace()}" }
            showLooperToast(message.orEmpty(), true)
        }
    }

    /**
     * loading lists the members still loading, and each is removed once it loads or fails.
     * hasLoaded flips to true on the first success. When the list is empty, hasLoaded decides
     * whether the pair ends as "preloaded" or as all attempts failed.
     */
    private class PreloadPair(val loading: MutableList<PreloadPairMember>) {
        var hasLoaded: Boolean = false
    }

    private companion object {
        // CAS rewarded and interstitial attempts that are compared by price.
        val PRICE_COMPARE_KEYS = listOf(
            RewardedAttemptKey(AdsProvider.AdsProviderCas, AdRewardedType.REWARDED),
            RewardedAttemptKey(AdsProvider.AdsProviderCas, AdRewardedType.INTERSTITIAL),
        )
        // Placements whose rewards skip the integrity submit.
        val PLACEMENTS_WITHOUT_INTEGRITY_SUBMIT = setOf(
            AdPlacement.MINI_APP,
            AdPlacement.INTRO_DEMO_PREMIUM,
        )
        /** Сколько ждать награду после закрытия рекламы, мс. */
        const val DISMISSED_WITHOUT_REWARD_TIMEOUT_MS = 1500L
        /**
         * Load watchdog limit of 90 000 ms. The show watchdog reuses it, so a show() with no
         * onShown or onShowFailed is cancelled after the same 90 s.
         */
        const val TIMEOUT_LOAD = 90000L
        const val TIMEOUT_SHOW = TIMEOUT_LOAD
        /**
         * Reported as the viewed percentage in the view quality event. Viewability is judged by
         * visible time only.
         */
        const val MAX_VISIBLE_PERCENT = 100
    }

    /**
     * Abandons a held ad. The deferred outcome is tracked, the loading UI is hidden, and the
     * refusal is reported if this session was a webhook fallback. The caller's
     * heldShowDroppedCallback is told whether the hold expired. The flow then ends as
     * "show_failed", which computeShowFinishedType does not map to a format, so onShowFinished is
     * not called.
     */
    private fun dropHeldShow(session: RewardedFlowSession, outcome: String) {
        taggedTimber.d {
            "dropHeldShow() | outcome: $outcome, placement: ${session.request.placement}, heldMs: ${session.heldMs(SystemClock.elapsedRealtime())}"
        }
        trackDeferredOutcome(session, outcome)
        hideLoading(session)
        reportWebhookFallbackFailure(session, "held_$outcome")
        session.request.loadingCallbacks?.heldShowDroppedCallback(outcome == "expired")?.let { callback ->
            AndroidUtilities.runOnUIThread { callback.invoke() }
        }
        clearCurrentHandler()
        finishFlow(session, "show_failed")
    }

    /**
     * Queues a possibly null message for showDeferredErrorsAfterAdDismiss. The reason appears only
     * in the log.
     */
    private fun enqueueDeferredError(
        session: RewardedFlowSession,
        message: String?,
        reason: String,
    ) {
        session.deferredErrorMessages.add(message)

        taggedTimber.d {
            "enqueueDeferredError() | reason: $reason, count: ${session.deferredErrorMessages.size}, message: $message"
        }
    }

    /**
     * Normal exit. It is ignored unless the given session is the current one, so a late second
     * call for the same session does nothing.
     */
    fun finishFlow(session: RewardedFlowSession, reason: String) {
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

        // While a resume wait is scheduled, queued errors are left for it. Otherwise they are
        // flushed now, and that flush may itself schedule a resume wait. keepErrorResume then
        // leaves that wait registered after the session ends, so the errors still appear when the
        // app comes back.
        if (!session.isErrorOnResumeScheduled) {
            showDeferredErrorsAfterAdDismiss(session)
        }
        clearActivityLifecycleCallbacks(session, keepErrorResume = true)
        session.isAdVisible = false
        CasSoundPolicy.onFullscreenFlowFinished()

        if (session.mode != FlowMode.PRELOAD_ONLY) strategies[session.request.placement]?.onFlowFinished(reason)

        // A stored integrity refusal means a rewarded fallback will be started below. onFinished
        // is held back here so the caller does not see the flow end before the fallback starts.
        // The fallback request carries the same loading callbacks.
        val pendingFallbackError = session.pendingWebhookFallbackError
        val startFallbackNow = pendingFallbackError == null
        if (startFallbackNow) {
            fireOnFinished(session, reason)
        }

        // Computed before currentSession is cleared. A NORMAL flow that ended as
        // reward_flow_completed, dismissed or dismissed_reward_failed yields the format of its
        // last attempt; every other reason yields null.
        val showFinishedType = computeShowFinishedType(session, reason)

        val preloadFinishedType = when (session.mode) {
            FlowMode.PRELOAD_ONLY -> session.request.adRewardedType
            else -> null
        }
        val placement = session.request.placement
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
        // The fallback is started after the controller went idle so that start() creates a fresh
        // session. When start() created none, for example because the placement has no strategy or
        // there is no activity, the original onFinished fires here and the refusal is shown
        // directly.
        if (pendingFallbackError != null) {

            startWebhookFallback(session.request, pendingFallbackError)
            if (currentSession == null) {
                fireOnFinished(session, reason)
                reportWebhookFallbackLost(session, pendingFallbackError, "not_started")
            }
        }
    }

    /**
     * Invokes onAdTrackedAndResumed after the reward is granted. If LaunchActivity is resumed, the
     * callback runs now and is marked consumed. If a target activity exists but LaunchActivity is
     * not resumed, lifecycle callbacks replace any earlier ones and run it on the next resume.
     * With no target activity and no resumed LaunchActivity, the callback stays pending.
     */
    private fun handleTrackedAndResumedCallback(session: RewardedFlowSession) {
        val callback = session.request.loadingCallbacks?.onAdTrackedAndResumed ?: return
        val targetActivity = resolveTargetActivity(session)

        if (targetActivity != null && !LaunchActivity.isResumed) {
            clearActivityLifecycleCallbacks(session)
            val callbacks = createActivityCallbacks(session, callback)
            session.activityLifecycleCallbacks = callbacks
            targetActivity.application?.registerActivityLifecycleCallbacks(callbacks)

            taggedTimber.d { "handleTrackedAndResumedCallback() | registered callbacks: $callbacks" }
        } else if (LaunchActivity.isResumed) {

            callback()
            session.isResumeCallbackConsumed = true
        }
    }

    /**
     * Moves a loaded race entry into the cache. Its listener is detached first so the race no
     * longer receives its events. The scope comes from warmScopeFor, so a CAS ad may be reserved
     * for this placement.
     */
    private fun keepLoadedInCache(
        strategy: RewardedPlacementStrategy,
        entry: FullscreenPriceRace.Entry,
        placement: AdPlacement,
    ) {
        entry.handler.setSwapListener(null)
        // The cache already holds a live entry for this key: drop the loser.
        if (rewardedCache.hasLiveEntry(entry.key)) {
            taggedTimber.d { "priceCompare | loser dropped, slot held elsewhere | ${entry.key}" }
            entry.handler.destroy()
            return
        }

        rewardedCache.markLoaded(entry.key, entry.handler, warmScopeFor(strategy, entry.key, placement), placement)
    }

    /**
     * Runs the attempt at currentAttemptIndex. The per-attempt timing is reset first, because a
     * cache hit or a fresh load sets it again. An index past the end of the list means every
     * planned attempt was used up.
     */
    private fun loadNextAttempt(session: RewardedFlowSession) {
        if (currentSession !== session) return
        cancelAdLoadWatchdog()
        session.currentAttemptStartedAt = null
        session.currentAttemptLoadDurationMs = null
        session.loadedAtMs = null

        if (session.currentAttemptIndex >= session.attempts.size) {
            onAllAttemptsFailed(session)
            return
        }

        val key = session.attempts[session.currentAttemptIndex]
        val strategy = getStrategy(session.request.placement) ?: run {
            onAllAttemptsFailed(session)
            return
        }

        if (session.mode == FlowMode.NORMAL) {
            // In NORMAL mode the cache is tried first. A handler taken here has its key remembered
            // in consumedCacheKey, so the slot is released at the end of the flow with the show
            // outcome.
            val cached = rewardedCache.consume(key, session.request.placement)
            // An unpaid fill taken from the cache is released instead of shown.
            val effectiveCached = if (cached != null && isUnpaidFill(session, strategy, cached)) {
                taggedTimber.d { "loadNextAttempt() | cache HIT dropped, interstitial fill under webhook | attempt: $key" }
                rewardedCache.release(key)
                null
            } else {
                cached
            }
            // A cache hit skips loading entirely. The attempt is marked warm, so
            // clearCurrentHandler later detaches it instead of cancelling it, and onAdShowing
            // reports it as warm.
            if (effectiveCached != null) {
                taggedTimber.d { "loadNextAttempt() | cache HIT | attempt: $key, placement: ${session.request.placement}" }
                session.currentAttempt = key
                session.isAdVisible = false
                session.isAdDismissed = false
                // Cache-hit attempts are marked warm.
                session.isCurrentAttemptWarm = true
                session.consumedCacheKey = key
                // The cache age is turned back into a load moment. Example: an age of 30 000 ms
                // read at elapsed time 1 000 000 gives loadedAtMs = 970 000. When the age is
                // unknown the value is null and deferShow uses the current time.
                session.loadedAtMs = rewardedCache.ageMs(key)?.let { SystemClock.elapsedRealtime() - it }
                session.deferredErrorMessages.clear()
                clearCurrentHandler()
                activeHandler = effectiveCached
                effectiveCached.setSwapListener(createAttemptListener(session, strategy, key, effectiveCached))

                // Without an activity to show in, the cached ad counts as a failed attempt and the
                // flow moves on.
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
            // failFast requests never load from the network. Each skip increments the index and
            // recurses, so the recursion is bounded by the number of attempts and ends in
            // onAllAttemptsFailed.
            if (session.request.failFastIfNoCache) {
                taggedTimber.d { "loadNextAttempt() | cache MISS + failFast | attempt: $key" }
                session.currentAttemptIndex++
                loadNextAttempt(session)
                return
            }
            // The offline skip is tracked as a NETWORK error and the flow moves on to the next
            // attempt, which may still be a cache hit.
            if (!ApplicationLoader.isNetworkOnline()) {
                // No cache hit and no network: skip this attempt.

                taggedTimber.d { "loadNextAttempt() | cache MISS + offline | attempt: $key" }
                trackOfflineSkip(strategy, key)
                session.currentAttemptIndex++
                loadNextAttempt(session)
                return
            }
        }

        // Preload flows load into a new handler from the factory, and other modes reuse the shared
        // handler for the key. A missing handler is logged and skipped like a failed attempt.
        val adHandler = when (session.mode) {
            FlowMode.PRELOAD_ONLY -> freshHandlerFactory(key)
            else -> handlers[key]
        } ?: run {
            taggedTimber.e { "loadNextAttempt() | no handler for attempt $key (placement: ${session.request.placement})" }
            session.currentAttemptIndex++
            loadNextAttempt(session)
            return
        }

        // Reset for a live load. The attempt is not warm, no cache slot is held, and no show data
        // exists until showLoadedAd asks the strategy for it.
        session.currentAttempt = key
        session.currentShowData = null
        session.isAdVisible = false
        session.isAdDismissed = false
        session.isCurrentAttemptWarm = false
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
        // attemptDurationMs measures from this start time, which feeds load latency, error and
        // timeout analytics. The load watchdog starts at the same moment.
        session.currentAttemptStartedAt = now()
        startAdLoadWatchdog()
        // The attempt index is captured now. onNextAttemptReady compares it with the current
        // index, so a dispatch does nothing if the flow has moved on.
        val dispatch = {
            onNextAttemptReady(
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
     * Ends the flow once all four conditions hold: the session is current, no submit is in flight,
     * no resume callback is pending, and the ad was dismissed. It is called from submit results,
     * from the resume callback and from reward handling, and the last of these to complete is the
     * one that finishes the flow.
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
        if (!session.isAdDismissed) {
            taggedTimber.d { "maybeFinishAfterRewardHandling() | waiting: ad_not_dismissed_yet" }
            return
        }

        finishFlow(session, resolveTerminalReason(session))
    }

    /**
     * startedAt is taken at construction, just before load(), and it provides the latency for load
     * and timeout analytics.
     */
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
        errorMessage: String?,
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
        if (LaunchActivity.isResumed) {
            // Already in foreground: caller may show immediately.
            return false
        }

        // Nobody listens for the resume => nothing to wait for.
        if (session.request.loadingCallbacks?.onAdTrackedAndResumed == null) {
            return false
        }
        /**
         * Later errors join the wait already scheduled, so a single lifecycle registration flushes
         * them all.
         */
        if (session.isErrorOnResumeScheduled) {
            // A resume wait is already scheduled: just queue this error.
            enqueueDeferredError(session, errorMessage, "resume_wait_already_scheduled")
            return true
        }

        val targetActivity = resolveTargetActivity(session) ?: return false
        val application = targetActivity.application ?: return false

        enqueueDeferredError(session, errorMessage, "resume_wait_schedule")

        /**
         * Set before registering so that errors arriving in the meantime are queued onto this wait
         * rather than scheduling a second one.
         */
        session.isErrorOnResumeScheduled = true

        val callbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            }

            override fun onActivityStarted(activity: Activity) {
            }

            // Fires on the resume of any activity and unregisters itself at once. It does not
            // check currentSession, so errors queued before finishFlow still appear after the flow
            // has ended. The flag is reset before the flush, so that flush can dispatch at once or
            // schedule a new wait.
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
        priceRace = null
        if (currentSession != session) {
            // Сессия уже отменена/сменена — аккуратно погасить загруженные в пустоту объявы.
            decision.winner?.takeIf { it.isOwned }?.handler?.destroy()
            decision.loadedLosers.forEach { it.handler.destroy() }
            return
        }
        // The race ran under the load watchdog, which stops here whether or not a winner is shown.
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

        // A winner this flow loaded itself keeps its race timings and goes straight to
        // proceedToShow. Any other winner goes through loadNextAttempt, and in NORMAL mode that
        // consumes the ad from the cache under the winner's key.
        if (winner.isOwned) {
            session.currentAttempt = winner.key
            session.currentShowData = null
            session.isAdVisible = false
            session.isAdDismissed = false
            session.isCurrentAttemptWarm = false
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
        session.isOnFinishedFired = true
        session.request.adRewardedType?.let { preloadedType ->
            onPreloadFinished(session.request.placement, preloadedType, "promoted_to_normal")
        }
        cancelAdLoadWatchdog()
        val takenAttempts = takeOverPreloadLoads(session)

        val promotedSession = RewardedFlowSession(
            request = request,
            targetActivity = session.targetActivity
        )
        currentSession = promotedSession
        strategy.onFlowStarted()

        // Built only as a fallback. startPriceCompare races the compare keys, and this list is
        // used only if the race has no entries and falls through to loadNextAttempt.
        promotedSession.attempts = planner.buildAttempts(
            strategy,
            request.adRewardedType,
            AdsConfigManager.adsConfig,
            handlers.keys,
            request
        )
        startPriceCompare(promotedSession, strategy, takenAttempts)
    }

    /**
     * Hands a running preload over to a NORMAL request without loading anything new. The pair is
     * cancelled, and the attempt list, index, attempt key and start time move to the new session.
     * Both sessions are marked as already finished, so fireOnFinished does nothing for either.
     * onLoadingStarted is invoked directly here.
     */
    private fun promotePreloadToNormal(
        session: RewardedFlowSession,
        request: RewardedFlowRequest
    ) {
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} promotePreloadToNormal() | type: ${request.adRewardedType}, currentAttempt: ${session.currentAttempt}"
            )
        }
        cancelPreloadPair()
        session.isOnFinishedFired = true
        session.request.adRewardedType?.let { preloadedType ->
            onPreloadFinished(session.request.placement, preloadedType, "promoted_to_normal")
        }
        request.loadingCallbacks?.onLoadingStarted?.invoke()

        val preloadedAttempt = session.currentAttempt
        val preloadedHandler = activeHandler
        val promotedSession = RewardedFlowSession(
            request = request,
            attempts = session.attempts,
            currentAttemptIndex = session.currentAttemptIndex,
            currentAttempt = preloadedAttempt,
            currentShowData = session.currentShowData,
            targetActivity = session.targetActivity,
            mode = FlowMode.NORMAL,
            currentAttemptStartedAt = session.currentAttemptStartedAt,
            isOnFinishedFired = true
        )
        currentSession = promotedSession

        val strategy = getStrategy(request.placement)
        if (strategy == null) {
            request.errorCallback("No placement strategy for ${request.placement}")
            return
        }
        // A single-attempt preload in progress keeps loading on its handler. The listener is
        // rebound to the promoted NORMAL session, so its onLoaded shows the ad instead of caching
        // it.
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
        // With no load in progress, attempts start over on the new session; the strategy precheck
        // is not run again.
        beginAttempts(promotedSession, strategy)
    }

    /**
     * Does nothing unless a show is held. The single shared runnable is cancelled and posted
     * again, so several triggers close together result in a single attempt. Foreground polls are
     * not logged, because they repeat every second.
     */
    private fun scheduleDeferredShow(reason: String, delayMs: Long = 0L) {
        val session = currentSession ?: return
        if (!session.isShowDeferred) {
            return
        }
        if (reason != "foreground_poll") {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d(
                    "${taggedTimber.tagPrefix} scheduleDeferredShow() | trigger: $reason, delayMs: $delayMs"
                )
            }
        }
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
        // The runnable is kept in the session so that onRewardSignal and submitReward can cancel
        // it, and so onRewardSignal can tell a reward that arrived during the grace period. A
        // runnable left over from an older session exits without effect.
        val timeoutRunnable = Runnable {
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

        val errorsToShow = session.deferredErrorMessages.toList()
        session.deferredErrorMessages.clear()

        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} showDeferredErrorsAfterAdDismiss() | count: ${errorsToShow.size}"
            )
        }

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

    /**
     * Shows the held ad once nothing blocks it anymore (no-op when nothing is deferred)
     */
    private fun showDeferredIfPossible() {
        val session = currentSession
        if (session?.isShowDeferred != true) { return }

        val key = session.currentAttempt
        val strategy = getStrategy(session.request.placement)
        val handler = activeHandler
        // A hold without its attempt, strategy or handler cannot be shown. It is reported and
        // dropped as "show_failed".
        if (key == null || strategy == null || handler == null) {
            reportDeferredShowLost(session)
            return
        }

        // msUntilHoldExpires returns null when the hold has no expiry to check, and 0 once the
        // hold has expired, in which case the ad is dropped.
        val msLeft = session.msUntilHoldExpires(SystemClock.elapsedRealtime(), deferredShowTtlMs())
        if (msLeft != null && msLeft == 0L) {
            dropHeldShow(session, "expired")
            return
        }

        val blocker = resolveShowBlocker()
        // The ad stays held while anything still blocks it. The background blocker schedules the
        // next poll, and the others wait for their own trigger.
        if (blocker != null) {
            // !!! One log per blocker transition, no log spam
            if (blocker != session.lastLoggedBlocker) {
                session.lastLoggedBlocker = blocker
                if (StorageGateway.isLogsEnabled()) {
                    taggedTimber.timber.d(
                        "${taggedTimber.tagPrefix} " +
                                "showDeferredIfPossible() | still held | blocker: ${blocker.analyticsName}"
                    )
                }
            }
            if (blocker == RewardedShowBlocker.NOT_FOREGROUND) { scheduleForegroundPoll() }
            return
        }

        // Without an activity the ad stays held. The expiry runnable scheduled by deferShow
        // eventually drops it.
        val activity = resolveTargetActivity(session)
        if (activity == null) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} showDeferredIfPossible() | still held | no activity")
            }
            return
        }

        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} showDeferredIfPossible() | showing held ad | " +
                        "attempt: $key, heldMs: ${session.heldMs(SystemClock.elapsedRealtime())}"
            )
        }
        showLoadedAd(session, strategy, key, handler, activity)
    }

    // region State Actions

    /***
     * Preloads the price compare formats in parallel, skipping those the cache
     * already holds live
     */
    private fun startPreloadPair(
        session: RewardedFlowSession,
        strategy: RewardedPlacementStrategy
    ) {
        val placement = session.request.placement

        // Only formats the cache does not already hold fresh are worth loading
        val toLoad = PRICE_COMPARE_KEYS
            .filterNot(rewardedCache::hasLiveEntry)

        if (toLoad.isEmpty()) {
            finishFlow(session, "preloaded")
            return
        }

        val activity = resolveTargetActivity(session)
        val members = toLoad.mapNotNull { key ->
            freshHandlerFactory(key)?.let { PreloadPairMember(key, it) }
        }

        // A missing handler for one format is reported, and the pair goes ahead with the handlers
        // it got.
        if (members.size != toLoad.size) {
            SentryHelper.captureIssue(
                type = "rewarded_price_compare_no_handler",
                message = "Preload of both formats could not get a handler for every format",
                tags = mapOf(
                    "ad_placement" to placement.name,
                    "handlers" to members.joinToString(",") { member -> member.key.type.name }
                ),
                level = SentryLevel.WARNING
            )
        }

        // With no activity or no handlers, the handlers already created are destroyed and the flow
        // fails.
        if (activity == null || members.isEmpty()) {
            members.forEach { member -> member.handler.destroy() }
            onAllAttemptsFailed(session)
            return
        }

        cancelAdLoadWatchdog()
        clearCurrentHandler()

        val pair = PreloadPair(members.toMutableList())
        preloadPair = pair
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} priceCompare | preload | placement: $placement, " +
                        "formats: ${members.map { member -> member.key.type }}"
            )
        }

        // onPreloadAttemptStarted is reported once per session, and only when the request names a
        // format.
        if (!session.preloadAttemptStartedNotified) {
            session.preloadAttemptStartedNotified = true
            session.request.adRewardedType?.let { type ->
                onPreloadAttemptStarted(placement, type)
            }
        }

        CasSoundPolicy.onFullscreenFlowStarted()
        startAdLoadWatchdog()
        members.forEach { member ->
            AnalyticsManager.trackEvent(
                AnalyticsEvent.ThirdsPartAdsLoad(
                    placement = strategy.adPlacement,
                    ad_provider = member.key.provider.rawName,
                    vpn_is_on = DeviceHelper.isVpnActive(),
                    is_network_available = ApplicationLoader.isNetworkOnline(),
                    ad_format = member.key.type.adFormat()
                )
            )
            // Each member loads with its own listener. The pair settles once the last member has
            // loaded or failed, or when the load watchdog fires first.
            member.handler.load(activity, createPreloadPairListener(session, strategy, pair, member))
        }
    }

    /***
     * Builds a [FullscreenPriceRace] over the price compare formats and loads them
     *
     * - [loadedEntries] may be empty
     */
    private fun startPriceCompare(
        session: RewardedFlowSession,
        strategy: RewardedPlacementStrategy,
        loadedEntries: List<FullscreenPriceRace.Entry> = emptyList()
    ) {
        val placement = session.request.placement
        session.isPriceCompared = true

        // Each format takes the given loaded entry, else the cached one, else a fresh handler
        val entries = PRICE_COMPARE_KEYS.mapNotNull { key ->
            loadedEntries.firstOrNull { entry -> entry.key == key }
                ?: rewardedCache.peek(key, placement)
                    ?.let { FullscreenPriceRace.Entry(key, it, FullscreenPriceRace.Origin.CACHE) }
                ?: freshHandlerFactory(key)
                    ?.let { FullscreenPriceRace.Entry(key, it) }
        }

        if (entries.size != PRICE_COMPARE_KEYS.size) {
            SentryHelper.captureIssue(
                type = "rewarded_price_compare_no_handler",
                message = "Price compare could not get a handler for every format, racing what there is",
                tags = mapOf(
                    "ad_placement" to placement.name,
                    "handlers" to entries.joinToString(",") { entry -> entry.key.type.name }
                ),
                level = SentryLevel.WARNING
            )
        }

        // An empty race falls back to the planner's attempts in order.
        if (entries.isEmpty()) { loadNextAttempt(session); return }

        // With no activity the flow fails. Only the entries this flow owns are destroyed, and
        // cached entries stay in the cache.
        val activity = resolveTargetActivity(session)
        if (activity == null) {
            // Entries owned by this flow are released, the flow fails
            entries.filter(FullscreenPriceRace.Entry::isOwned).forEach { entry ->
                entry.handler.destroy()
            }
            onAllAttemptsFailed(session)
            return
        }

        cancelAdLoadWatchdog()
        session.deferredErrorMessages.clear()
        clearCurrentHandler()

        // The wait is configured in seconds and converted to milliseconds, so a setting of 5 gives
        // 5000. The race posts its timers on the UI thread through the callbacks passed in here.
        val race = FullscreenPriceRace(
            entries = entries,
            waitForSecondMs = AdsConfigManager.adsConfig.fullscreenPriceCompareMaxWaitSeconds * 1000L,
            postDelayed = { runnable, delayMs -> AndroidUtilities.runOnUIThread(runnable, delayMs) },
            cancelPosted = { runnable -> AndroidUtilities.cancelRunOnUIThread(runnable) },
            onDecided = { decision -> onPriceRaceDecisionReceived(session, strategy, decision) }
        )
        priceRace = race

        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} priceCompare | start | placement: $placement, " +
                        entries.joinToString { entry -> "${entry.key} (${entry.origin})" }
            )
        }

        val networkOnline = ApplicationLoader.isNetworkOnline()
        // !!! Offline, fresh entries cannot load: they are skipped and fail the race
        // right after it starts
        val settled = entries
            .filter { entry -> entry.state == FullscreenPriceRace.State.LOADING }
            .partition { entry ->
                !networkOnline && entry.origin == FullscreenPriceRace.Origin.FRESH
            }
        val notOffered = settled.first
        val liveLoads = settled.second

        // Loading UI, sound policy and the watchdog start only when something really loads. A race
        // served entirely from cache skips them. REWARDED is passed so the loading dialog may
        // appear.
        if (liveLoads.isNotEmpty()) {
            notifyLiveLoadStarted(session, AdRewardedType.REWARDED)
            CasSoundPolicy.onFullscreenFlowStarted()
            startAdLoadWatchdog()
        }

        liveLoads.forEach { entry ->
            val listener = createPriceRaceListener(session, strategy, race, entry)
            // A handed-over preload entry is already loading, so only its listener is replaced.
            // Fresh entries record their start time and start their load.
            if (entry.origin == FullscreenPriceRace.Origin.PRELOAD) {
                entry.handler.setSwapListener(listener)
            } else {
                AnalyticsManager.trackEvent(
                    AnalyticsEvent.ThirdsPartAdsLoad(
                        placement = strategy.adPlacement,
                        ad_provider = entry.key.provider.rawName,
                        vpn_is_on = DeviceHelper.isVpnActive(),
                        is_network_available = ApplicationLoader.isNetworkOnline(),
                        ad_format = entry.key.type.adFormat()
                    )
                )
                entry.startedAt = now()
                entry.handler.load(activity, listener)
            }
        }
        notOffered.forEach { entry ->
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d(
                    "${taggedTimber.tagPrefix} priceCompare | offline, not loaded: " +
                            entry.key.type.name.lowercase(Locale.US)
                )
            }
            trackOfflineSkip(strategy, entry.key)
        }

        // The race is started before the offline entries are failed, so those failures reach a
        // running race.
        race.start()
        notOffered.forEach(race::onFailed)
    }

    /**
     * Starts a rewarded-only flow for the same placement, with the same callbacks and context. The
     * integrity refusal travels as webhookFallbackRefusal, and the new session reports it if it
     * cannot pay the reward.
     */
    private fun startWebhookFallback(request: RewardedFlowRequest, errMessage: String?) {
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} webhookFallback | start | placement: ${request.placement}")
        }
        start(
            RewardedFlowRequest(
                placement = request.placement,
                shouldShowLoading = request.shouldShowLoading,
                errorCallback = request.errorCallback,
                adRewardedType = AdRewardedType.REWARDED,
                loadingCallbacks = request.loadingCallbacks,
                miniAppContext = request.miniAppContext,
                webhookFallbackRefusal = errMessage,
            )
        )
    }

    // endregion

    private fun submitReward(
        session: RewardedFlowSession,
        strategy: RewardedPlacementStrategy,
        attempt: RewardedAttemptKey,
    ) {
        taggedTimber.d {
            "submitReward() | requested | attempt: $attempt, placement: ${session.request.placement}, isUserRewardedCalled: ${session.isUserRewardedCalled}, isRewardSubmissionInProgress: ${session.isRewardSubmissionInProgress}"
        }
        if (currentSession !== session) {
            taggedTimber.d { "submitReward() | skipped: stale_session | attempt: $attempt" }
            return
        }
        if (session.isUserRewardedCalled || session.isRewardSubmissionInProgress) {
            taggedTimber.d { "submitReward() | skipped: duplicate_or_in_progress | attempt: $attempt, isUserRewardedCalled: ${session.isUserRewardedCalled}, isRewardSubmissionInProgress: ${session.isRewardSubmissionInProgress}" }
            return
        }

        cancelDismissTimeoutRunnable(session, "submit_reward_starting")
        session.isUserRewardedCalled = true
        session.isRewardSubmissionInProgress = true
        val provider = attempt.provider.rawName
        val adType = attempt.type
        AnalyticsManager.trackEvent(
            AnalyticsEvent.ThirdsPartAdsRewarded(
                strategy.adPlacement,
                provider,
                session.currentAdSource ?: activeHandler?.getAdSource(),
                adType.adFormat(),
            )
        )
        taggedTimber.d { "submitReward() | start_submit | provider: $provider, adType: $adType, customData: ${session.currentShowData?.customData}" }
        // When the strategy does not submit this reward, it counts as granted locally. The resume
        // callback is handled, and the flow may finish without a network call.
        if (!strategy.shouldSubmitReward(attempt, session.currentShowData?.customData, session.request)) {
            taggedTimber.d { "submitReward() | skipped_strategy_submit | provider: $provider, adType: $adType" }
            session.isRewardGranted = true
            session.isRewardSubmissionInProgress = false
            handleTrackedAndResumedCallback(session)
            maybeFinishAfterRewardHandling(session)
            return
        }
        session.request.loadingCallbacks?.onRewardSubmitStarted?.invoke()
        val disposable = strategy.submitReward(
            provider,
            adType,
            session.currentShowData?.customData
        )
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle(
                { result ->
                    if (currentSession !== session) {
                        taggedTimber.d { "submitReward() | onNext skipped: stale_session | result: ${result::class.java.simpleName}" }
                        return@subscribeWithErrorHandle
                    }
                    taggedTimber.d { "submitReward() | onNext | result: ${result::class.java.simpleName}, provider: $provider, adType: $adType" }
                    when (result) {
                        is Result.Success<*> -> {
                            taggedTimber.d { "submitReward() | success | provider: $provider, adType: $adType" }
                            session.isRewardGranted = true
                            // Placements in this set skip the integrity submit, so no integrity
                            // success event is sent for them.
                            if (session.request.placement !in PLACEMENTS_WITHOUT_INTEGRITY_SUBMIT) {
                                AnalyticsManager.trackEvent(
                                    AnalyticsEvent.IntegrityCheckSuccess(
                                        provider,
                                        adType.name.lowercase(),
                                    )
                                )
                            }
                            handleTrackedAndResumedCallback(session)
                        }

                        is Result.Error<*> -> {
                            // An integrity refusal for a bad or missing signature may be paid
                            // through the rewarded fallback, and only canFallBackToWebhook decides
                            // that.
                            var errorMessage = result.error.getMessage(resourceManager)
                            val isIntegrityError =
                                (result.error.status == IntegrityErrorStatus.ERR_INTEGRITY_BAD_SIGNATURE) ||
                                        (result.error.status == IntegrityErrorStatus.ERR_INTEGRITY_IS_MISSING)
                            val willFallBackToWebhook = isIntegrityError && canFallBackToWebhook(
                                session = session,
                                strategy = strategy,
                                key = attempt
                            )

                            taggedTimber.e(result.error.originThrowable ?: Throwable(result.error.status.toString())) {
                                "submitReward() | error_result | provider: $provider, adType: $adType, status: ${result.error.status}, message: $errorMessage, webhookFallback: $willFallBackToWebhook"
                            }
                            // The ad was watched and the rewarded callback fired, but the backend rejected the submit.
                            SentryHelper.captureIssue(
                                rewardIssueType("rewarded_submit_rejected", session),
                                "Ad watched but reward rejected by backend: $errorMessage",
                                rewardIssueTags(session, strategy, provider, adType) + mapOf(
                                    "error_status" to result.error.status.toString(),
                                    "error_code" to result.error.code.toString(),
                                    "webhook_fallback" to willFallBackToWebhook.toString(),
                                ),
                                result.error.originThrowable,
                                if (result.error.isNetworkIssue()) SentryLevel.WARNING else SentryLevel.ERROR,
                            )
                            // isUserRewardedCalled stays set, so this session does not submit the reward again.
                            consumePendingResumeCallback(session, "submit_reward_result_error")
                            AnalyticsManager.trackEvent(
                                AnalyticsEvent.IntegrityCheckFailed(
                                    provider,
                                    adType.name.lowercase(),
                                    listOfNotNull(
                                        result.error.status.analyticsName(),
                                        result.error.errorMessage?.takeIf { it.isNotBlank() },
                                    ).joinToString(separator = ": ").take(100),
                                )
                            )
                            // The integrity key manager is downgraded until the next app start
                            // only when the strategy has webhook attempt keys and the error was
                            // one of the two integrity statuses above.
                            val hasGooglePlayIntegrityKeys = strategy.webhookAttemptKeys()
                                .isNotEmpty()
                            if (hasGooglePlayIntegrityKeys && isIntegrityError) {
                                integrityKeyManager.degradeUntilNextAppStart()
                            }
                            val shouldShowRealErrorMessage = result.error.originThrowable
                                .let { it is ProviderException || it is GeneralSecurityException }
                            // A bad-device status gets its own user message. Provider and security
                            // exceptions keep the error model's own message.
                            if (result.error.status == IntegrityErrorStatus.ERR_INTEGRITY_BAD_DEVICE) {
                                errorMessage = forkString(R.string.ai_rewarded_device_should_not_be_rooted)
                            } else if (shouldShowRealErrorMessage) {
                                errorMessage = result.error.getMessage(resourceManager)
                            }
                            // The fallback error is stored, not shown. finishFlow then starts the
                            // rewarded fallback instead of showing an error.
                            if (willFallBackToWebhook) {
                                session.pendingWebhookFallbackError = errorMessage
                            } else {
                                notifyError(errorMessage, session)
                            }
                        }

                        else -> {
                            taggedTimber.e { "submitReward() | unexpected_result_type | result: ${result::class.java.name}" }
                            // The result is neither Success nor Error: the user gets neither the reward nor an error.
                            SentryHelper.captureIssue(
                                rewardIssueType("rewarded_submit_unexpected", session),
                                "Ad watched but reward submit returned ${result::class.java.name}, user got neither reward nor error",
                                rewardIssueTags(session, strategy, provider, adType),
                            )
                        }
                    }
                    // The in-progress flag is cleared after any result, before the finish check,
                    // so that maybeFinishAfterRewardHandling can complete the flow when the ad was
                    // already dismissed.
                    session.isRewardSubmissionInProgress = false
                    taggedTimber.d { "submitReward() | onNext completed | isAdDismissed: ${session.isAdDismissed}, hasPendingResumeCallback: ${hasPendingResumeCallback(session)}" }
                    maybeFinishAfterRewardHandling(session)
                },
                { throwable ->
                    if (currentSession !== session) {
                        taggedTimber.d { "submitReward() | onError skipped: stale_session | error: ${throwable.message}" }
                        return@subscribeWithErrorHandle
                    }
                    taggedTimber.e { "submitReward() | onError | provider: $provider, adType: $adType, error: ${throwable.message}" }
                    SentryHelper.captureIssue(
                        rewardIssueType("rewarded_submit_error", session),
                        "Ad watched but reward submit threw exception: ${throwable.message}",
                        rewardIssueTags(session, strategy, provider, adType),
                        throwable,
                        if (throwable.isNetworkIssue()) SentryLevel.WARNING else SentryLevel.ERROR,
                    )
                    consumePendingResumeCallback(session, "submit_reward_error")
                    // A thrown error always reports the generic message.
                    notifyError(resourceManager.getString(R.string.ai_rewarded_error), session)
                    session.isRewardSubmissionInProgress = false
                    maybeFinishAfterRewardHandling(session)
                }
            )
        // Stored with the reward subscriptions, so either exit drops a submit still in flight.
        disposable.autoDispose(rewardSubscriptions)
    }

    /**
     * Reports how a held show ended. It runs only when the session was held, so heldMs is
     * non-null, and only once per session, as markDeferredOutcomeReported guards. The outcome
     * first reported is the one that sticks.
     */
    private fun trackDeferredOutcome(session: RewardedFlowSession, reason: String) {
        val attempt = session.currentAttempt ?: return
        val heldMs = session.heldMs(SystemClock.elapsedRealtime()) ?: return
        if (!session.markDeferredOutcomeReported()) return
        taggedTimber.d { "trackDeferredOutcome() | outcome: $reason, placement: ${session.request.placement}, heldMs: $heldMs" }
        AnalyticsManager.trackEvent(
            AnalyticsEvent.ThirdsPartAdsDeferredOutcome(
                session.request.placement,
                attempt.provider.rawName,
                reason,
                heldMs,
                session.currentAdSource ?: activeHandler?.getAdSource(),
            )
        )
    }

    /**
     * Sends the viewable impression. The attempt key is required, and so is a threshold, which is
     * set on the first onShown. markViewableImpression decides at currentTime whether the event is
     * due, and the pending timer is cancelled once it has been sent.
     */
    private fun trackFullscreenViewableImpression(
        session: RewardedFlowSession,
        key: RewardedAttemptKey? = session.currentAttempt,
        handler: RewardedAttemptHandler? = activeHandler,
        currentTime: Long = SystemClock.elapsedRealtime(),
    ) {
        if (key == null) return
        val viewableMinMs = session.viewableMinMs ?: return
        if (!session.markViewableImpression(currentTime)) return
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
                session.currentAdSource ?: handler?.getAdSource(),
                viewableMinMs,
                AdsConfigManager.adsConfig.viewableMinPercent(),
                session.impressionCounters,
            ),
        )
    }

    /**
     * Returns true at most once per NORMAL session, for the matching placement and while the ad is
     * neither shown nor dismissed. The caller shows its "keeps loading" notice only when this
     * returns true.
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

    /**
     * Entry point for every flow request. A preload for the same placement may be promoted. A busy
     * session rejects the request, and any other session is restarted. A new session then starts
     * with the strategy's precheck.
     */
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
                // Example: a preload of REWARDED for a placement is promoted by a NORMAL request
                // for the same placement with no format, or with REWARDED. A request for
                // INTERSTITIAL is not promoted and goes on to the lock check below.
                request.mode == FlowMode.NORMAL &&
                    it.mode == FlowMode.PRELOAD_ONLY &&
                    it.request.placement == request.placement &&
                    (request.adRewardedType == null ||
                        it.request.adRewardedType == request.adRewardedType)
            }
            ?.let { preloadSession ->
                val strategy = getStrategy(request.placement)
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
                // A rejected request is answered by onRejectedBusy with a lock description when
                // the request has it. Without it, the user gets a toast while the active flow is
                // still loading, and an error otherwise.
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
            // A session that is not locked is replaced. finishLoading is false, so the loading UI
            // stays up for the new flow.
            cancelCurrentFlowInternal("restart_flow", false)
        }

        val strategy = getStrategy(request.placement) ?: run {
            request.errorCallback("No placement strategy for ${request.placement}")
            return
        }

        // With neither a request activity nor a LaunchActivity instance, the request is dropped
        // with no callback. The controller has already gone idle at this point.
        val activity = request.activity ?: LaunchActivity.instance ?: return

        val session = RewardedFlowSession(request = request, targetActivity = WeakReference(activity))
        currentSession = session
        // Matched by the onFlowFinished calls in the exits, which also skip preload sessions.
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
                onNext = { result: AdRewardedPrecheckResult ->
                // Stale result: a subsequent start() swapped the session.
                if (currentSession !== session) return@subscribeWithErrorHandle
                when (result) {
                    is AdRewardedPrecheckResult.Ok -> beginAttempts(session, strategy)
                    is AdRewardedPrecheckResult.Blocked -> {
                        hideLoading(session)
                        // A webhook fallback session shows its refusal instead of the precheck
                        // message.
                        if (!reportWebhookFallbackFailure(session, "precheck_blocked")) {
                            notifyError(result.userMessage, session)
                        }
                        finishFlow(session, "precheck_blocked")
                    }
                    is AdRewardedPrecheckResult.Error -> {
                        reportPrecheckFailure(session, result.cause)
                        hideLoading(session)
                        if (!reportWebhookFallbackFailure(session, "precheck_error")) {
                            notifyError(result.userMessage, session)
                        }
                        finishFlow(session, "precheck_error")
                    }
                }
            })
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
        if (currentSession !== session) return
        clearCurrentHandler()

        // For rewarded ads (onUserEarnedReward was not called)
        if (key.type == AdRewardedType.REWARDED && !session.isUserRewardedCalled) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.e(
                    "${taggedTimber.tagPrefix} onDismissed() | dismissed_without_reward_signal | attempt: $key, placement: ${session.request.placement}, isRewardSubmissionInProgress: ${session.isRewardSubmissionInProgress}",
                )
            }
            showDismissedWithoutRewardWarning(session)
            finishFlow(session, "dismissed_without_reward")
            return
        }

        // Check state flags for interstitial and other terminal cases
        if (!session.isUserRewardedCalled) {
            // Send statistics if user didn't receive reward
            if (session.isPriceCompared) {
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
        cancelPreloadPair()
        finishPreloadPair(session, pair)
    }

    /**
     * Watchdog handler for [FullscreenPriceRace]: tracks a load timeout for every entry still
     * `Loading`, then lets the race settle via [FullscreenPriceRace.onTimeout].
     */
    private fun onPriceRaceTimeout(session: RewardedFlowSession, race: FullscreenPriceRace) {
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
        race.onTimeout()
    }

    /**
     * Logs and reports a hold that lost its attempt or handler, then drops it.
     */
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
        dropHeldShow(session, "show_failed")
    }

        /**
         * Visible time accumulates only while the app is in the foreground. The
         * viewable-impression timer is rescheduled on return, and scheduleViewableImpression
         * returns early for a session whose ad has not been shown.
         */
        private val foregroundListener = object : ForegroundDetector.Listener {
            override fun onBecameForeground() {
                currentSession?.let { session ->
                    session.resumeVisibility(SystemClock.elapsedRealtime())
                    scheduleViewableImpression(session)
                }
            }

            override fun onBecameBackground() {
                currentSession?.let { session ->
                    session.pauseVisibility(SystemClock.elapsedRealtime())
                    cancelViewableImpression(session)
                }
            }
        }

        /**
         * Registered on the application context for the controller's lifetime. A resume of
         * LaunchActivity retries a held show.
         */
        private val resumeCallbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {
                if (activity is LaunchActivity) {
                    scheduleDeferredShow(reason = "resumed")
                }
            }

            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        }

        /**
         * A dismissed passcode screen may lift the passcode blocker, so a held show is retried.
         */
        private val passcodeObserver = NotificationCenter.NotificationCenterDelegate { id, _, _ ->
            if (id == NotificationCenter.passcodeDismissed) {
                scheduleDeferredShow(reason = "passcode_dismissed")
            }
        }

        /**
         * Property initializers and init blocks run in textual order, so this block can use
         * foregroundListener declared above it.
         */
        init {
            ForegroundDetector.getInstance().addListener(foregroundListener)
        }

        internal val taggedTimber: TaggedTimber = TaggedTimber("RewardedFlowControllerAds")

        /**
         * One runnable serves every kind of load. An undecided race is checked first, then a
         * preload pair, then the single attempt in progress. A single attempt that times out is
         * tracked and counted as failed, and the flow moves on to the next attempt.
         */
        private val adLoadWatchdogRunnable = Runnable {
            currentSession?.let { session ->
                priceRace?.let { race ->
                    onPriceRaceTimeout(session, race)
                    return@Runnable
                }
                preloadPair?.let { pair ->
                    onPreloadPairTimeout(session, pair)
                    return@Runnable
                }
                session.currentAttempt?.let { attempt ->
                    getStrategy(session.request.placement)?.let { strategy ->
                        trackLoadTimeout(strategy, attempt, session.attemptDurationMs())
                        if (StorageGateway.isLogsEnabled()) {
                            taggedTimber.timber.e(
                                "${taggedTimber.tagPrefix} " +
                                        "adLoadWatchdogRunnable" +
                                        " | timeout exceeded" +
                                        " | attempt: $attempt" +
                                        ", index: ${session.currentAttemptIndex}"
                            )
                        }
                        onAttemptLoadFailed(session)
                    }
                }
            }
        }

        /**
         * After show() the ad must report onShown or onDismissed within the limit. If it reports
         * neither, the flow is reported and cancelled with "show_callback_timeout".
         */
        private val adShowWatchdogRunnable = Runnable {
            currentSession?.let { session ->
                if (!session.isAdVisible && !session.isAdDismissed) {
                    if (StorageGateway.isLogsEnabled()) {
                        taggedTimber.timber.e("${taggedTimber.tagPrefix} adShowWatchdogRunnable | show callback timeout exceeded | attempt: ${session.currentAttempt}, placement: ${session.request.placement}, hasPendingResumeCallback: ${hasPendingResumeCallback(session)}")
                    }
                    reportShowCallbackTimeout(session)
                    cancelCurrentFlowInternal("show_callback_timeout")
                }
            }
        }

        private val deferredShowRunnable = Runnable { showDeferredIfPossible() }

        private val deferredShowExpiryRunnable = Runnable {
            checkDeferredShowExpiry()
        }

        /**
         * The application context must be an Application for resumeCallbacks to register. The
         * passcode observer is added from a post to the UI thread.
         */
        init {
            (ApplicationLoader.applicationContext as? Application)?.registerActivityLifecycleCallbacks(resumeCallbacks)
            AndroidUtilities.runOnUIThread {
                NotificationCenter.getGlobalInstance().addObserver(passcodeObserver, NotificationCenter.passcodeDismissed)
            }
        }

        /**
         * Also true for preload sessions, while hasActiveShowSession is true only for a NORMAL
         * flow.
         */
        val hasActiveSession: Boolean
            get() = currentSession != null

        val hasActiveShowSession: Boolean
            get() = currentSession?.mode == FlowMode.NORMAL

        // Placement of the current session, null while idle
        val activeSessionPlacement: AdPlacement?
            get() = currentSession?.request?.placement

        // Provider of the attempt under way, else of the first price race entry, null while idle
        val activeSessionProviderRawName: String?
            get() = currentSession?.currentAttempt?.provider?.rawName
                ?: priceRace?.entries?.firstOrNull()?.key?.provider?.rawName

        // Only a price-compared interstitial may fall back, and only when the strategy lists the
        // rewarded compare key for the webhook and its cached ad is not an interstitial fill
        private fun canFallBackToWebhook(
            session: RewardedFlowSession,
            strategy: RewardedPlacementStrategy,
            key: RewardedAttemptKey
        ): Boolean {

            // Example: a raced flow served an INTERSTITIAL, the strategy lists CAS REWARDED among
            // its webhook keys, and the cached rewarded peeked here is not an interstitial fill,
            // so the result is true. When nothing is cached, the peek is null and null == false
            // gives false.
            if (!session.isPriceCompared || key.type != AdRewardedType.INTERSTITIAL) {
                return false
            }

            val rewardedKey = PRICE_COMPARE_KEYS.first { it.type == AdRewardedType.REWARDED }

            if (rewardedKey !in strategy.webhookAttemptKeys()) {
                return false
            }

            return rewardedCache.peek(rewardedKey, session.request.placement)?.isInterstitialFill() == false
        }

        // Reports an interstitial that closed without a reward signal; mini app placements are skipped
        private fun reportInterstitialWithoutReward(
            session: RewardedFlowSession,
            strategy: RewardedPlacementStrategy,
            key: RewardedAttemptKey
        ) {
            if (session.request.placement == AdPlacement.MINI_APP) {
                return
            }

            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.e("${taggedTimber.tagPrefix} finishOnDismissed() | interstitial_without_reward_signal | attempt: $key")
            }

            SentryHelper.captureIssue(
                type = rewardIssueType("rewarded_interstitial_no_reward_signal", session),
                message = "An interstitial serving a rewarded request closed without a reward signal, the reward is lost",
                tags = rewardIssueTags(session, strategy, key.provider.rawName, key.type) +
                    ("ad_source" to (session.currentAdSource.orEmpty())),
                level = SentryLevel.WARNING
            )
        }

        /**
         * Does anything only when this session is itself a webhook fallback. It then reports the
         * failure and shows the original refusal. Returning true tells the caller that its own
         * warning must not be shown as well.
         */
        internal fun reportWebhookFallbackFailure(session: RewardedFlowSession, cause: String): Boolean {
            val webhookFallbackRefusal = session.request.webhookFallbackRefusal ?: return false

            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.e("${taggedTimber.tagPrefix} webhookFallback | failed | cause: $cause, placement: ${session.request.placement}")
            }

            SentryHelper.captureIssue(
                type = rewardIssueType("rewarded_webhook_fallback_failed", session),
                message = "The rewarded meant to pay for an interstitial refused on integrity could not be shown, the reward is lost",
                tags = mapOf("cause" to cause),
                level = SentryLevel.WARNING
            )
            notifyError(webhookFallbackRefusal, session)
            return true
        }

        /**
         * The flow is ending, so the refusal goes straight to dispatchErrorNow, bypassing the
         * deferral while the ad is visible and the wait for a resume.
         */
        private fun reportWebhookFallbackLost(session: RewardedFlowSession, error: String, cause: String) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.e("${taggedTimber.tagPrefix} webhookFallback | lost | cause: $cause, placement: ${session.request.placement}")
            }

            SentryHelper.captureIssue(
                type = rewardIssueType("rewarded_webhook_fallback_failed", session),
                message = "The rewarded meant to pay for an interstitial refused on integrity never started, the reward is lost",
                tags = mapOf("cause" to cause),
                level = SentryLevel.WARNING
            )
            dispatchErrorNow(error, session)
        }

        /**
         * popBackStack and invokeCancel both only invoke the request's onCancel. The loading UI is
         * hidden and a preload refill is still reported.
         */
        fun cancelCurrentFlow(
            cancelReason: String = "cancel_current_flow",
            popBackStack: Boolean = false,
            invokeCancel: Boolean = false,
        ) {
            cancelCurrentFlowInternal(cancelReason, callCancelCallback = popBackStack || invokeCancel)
        }

        /**
         * Cancels only a NORMAL flow for this placement whose show has not started yet. Preloads
         * and shows already in progress are left alone.
         */
        fun cancelShowIfNotStarted(placement: AdPlacement, reason: String) {
            val session = currentSession
            if (session != null &&
                session.mode == FlowMode.NORMAL &&
                session.request.placement == placement &&
                !session.hasShowStarted()
            ) {
                cancelCurrentFlowInternal(reason)
            }
        }

        fun activePreloadType(placement: AdPlacement): AdRewardedType? =
            currentSession
                ?.takeIf { it.mode == FlowMode.PRELOAD_ONLY && it.request.placement == placement }
                ?.request
                ?.adRewardedType

        /**
         * Ends any flow as "controller_destroy". The shared handlers are destroyed only when
         * releaseHandlers is set.
         */
        fun onDestroy(releaseHandlers: Boolean) {
            cancelCurrentFlowInternal("controller_destroy", releaseHandlers = releaseHandlers)
        }

    // Starts loading the scheduled attempt if the flow is still on that attempt.
    private fun onNextAttemptReady(
        session: RewardedFlowSession,
        attemptIndex: Int,
        handler: RewardedAttemptHandler,
        strategy: RewardedPlacementStrategy,
        key: RewardedAttemptKey,
    ) {
        if (currentSession !== session || session.currentAttemptIndex != attemptIndex) return
        val activity = resolveTargetActivity(session)
        if (activity == null) {
            onAttemptLoadFailed(session)
            return
        }
        if (session.mode == FlowMode.PRELOAD_ONLY && !session.preloadAttemptStartedNotified) {
            session.preloadAttemptStartedNotified = true
            session.request.adRewardedType?.let { type ->
                onPreloadAttemptStarted(session.request.placement, type)
            }
        }
        CasSoundPolicy.onFullscreenFlowStarted()
        // In webhook-only mode the handler must not accept an interstitial fill, since such a fill
        // gets no server callback.
        handler.setInterstitialFillAllowed(!strategy.isWebhookOnlyMode(session.request))
        handler.load(activity, createAttemptListener(session, strategy, key, handler))
    }

    /**
     * onLoadingStarted fires once per NORMAL session. The loading dialog appears only for a NORMAL
     * flow that requested it and for the REWARDED format, and only once per session. Its cancel
     * action hides the dialog, notifies the caller, resets the SDK init state and cancels with
     * "loading_cancelled", a reason that also skips the refusal report of a webhook fallback.
     */
    private fun notifyLiveLoadStarted(session: RewardedFlowSession, type: AdRewardedType?) {
        if (session.mode == FlowMode.NORMAL && !session.liveLoadStartedNotified) {
            session.liveLoadStartedNotified = true
            session.request.loadingCallbacks?.onLoadingStarted?.invoke()
        }
        if (session.mode == FlowMode.NORMAL && session.request.shouldShowLoading &&
            type == AdRewardedType.REWARDED && !session.loadingDialogShown
        ) {
            val activity = resolveTargetActivity(session) ?: return
            session.loadingDialogShown = true
            showLoading(session, activity) {
                hideLoading(session, activity)
                session.request.loadingCallbacks?.onCancel?.invoke()
                onNeedResetSdkInitState()
                cancelCurrentFlowInternal("loading_cancelled", false)
            }
        }
    }

    private fun runDelayedOnUiThread(runnable: Runnable, delay: Long) {
        AndroidUtilities.runOnUIThread(runnable, delay)
    }

    private fun cancelDelayedOnUiThread(runnable: Runnable) {
        AndroidUtilities.cancelRunOnUIThread(runnable)
    }

    /**
     * A missing format counts as REWARDED. The race is blocked while another race or preload pair
     * is in flight, in webhook-only mode, for failFast requests, and when the placement cannot
     * serve both CAS compare attempts.
     */
    private fun isPriceCompareApplicable(
        request: RewardedFlowRequest,
        strategy: RewardedPlacementStrategy
    ): Boolean = FullscreenPriceRace.appliesTo(
        enabled = AdsConfigManager.adsConfig.isFullscreenPriceCompareEnabled,
        mode = request.mode,
        type = request.adRewardedType ?: AdRewardedType.REWARDED,
        providerHasInFlight = false,
        anyInFlight = priceRace != null || preloadPair != null,
        fullscreenAllowed = !strategy.isWebhookOnlyMode(request) && !request.failFastIfNoCache &&
            hasBothPriceCompareAttempts(strategy),
    )

    /**
     * Same inputs as the race check, for preload sessions. MINI_APP is excluded, and
     * failFastIfNoCache is not considered here.
     */
    private fun isPreloadPairApplicable(
        session: RewardedFlowSession,
        strategy: RewardedPlacementStrategy
    ): Boolean = FullscreenPriceRace.preloadsBoth(
        enabled = AdsConfigManager.adsConfig.isFullscreenPriceCompareEnabled,
        mode = session.mode,
        type = session.request.adRewardedType ?: AdRewardedType.REWARDED,
        providerHasInFlight = false,
        anyInFlight = priceRace != null || preloadPair != null,
        fullscreenAllowed = session.request.placement != AdPlacement.MINI_APP &&
            !strategy.isWebhookOnlyMode(session.request) && hasBothPriceCompareAttempts(strategy),
    )

    /**
     * CAS must survive the strategy's provider filter, and handlers must hold both the CAS
     * rewarded and CAS interstitial keys.
     */
    private fun hasBothPriceCompareAttempts(strategy: RewardedPlacementStrategy): Boolean =
        strategy.filterProviders(AdsConfigManager.adsConfig.rewardedAdsProviders)
            .contains(AdsProvider.AdsProviderCas) && handlers.keys.containsAll(PRICE_COMPARE_KEYS)

    /**
     * A missing price is sent as -1.0 and a missing target format as "none". decidedAtMs becomes
     * the latency.
     */
    private fun trackPriceCompare(
        strategy: RewardedPlacementStrategy,
        targetType: AdRewardedType?,
        fallbackSubtype: String?,
        isPreload: Boolean,
        rawPrices: Map<AdRewardedType, Double>,
        decidedAtMs: Long?,
    ) {
        AnalyticsManager.trackEvent(
            AnalyticsEvent.AdPriceCompare(
                adPlacement = strategy.adPlacement,
                provider = AdsProvider.AdsProviderCas.rawName,
                requestedAdType = targetType?.let(::adFormat) ?: "none",
                servedAdType = fallbackSubtype,
                isPreload = isPreload,
                eCpmRewarded = rawPrices[AdRewardedType.REWARDED] ?: -1.0,
                eCpmInterstitial = rawPrices[AdRewardedType.INTERSTITIAL] ?: -1.0,
                latencyMs = decidedAtMs,
            )
        )
    }

    private fun onPriceRaceDecisionReceived(
        session: RewardedFlowSession,
        strategy: RewardedPlacementStrategy,
        decision: FullscreenPriceRace.Decision,
    ) = onPriceRaceDecided(session, strategy, decision)

    private fun priceCompareLabel(it: FullscreenPriceRace.Entry) = it.key.type.name

    /**
     * Race listener whose callbacks are delivered on the main thread. isCurrent requires both the
     * session and this race, so events arriving after the race was decided or cancelled are
     * ignored. The load duration is stored on the entry, and onPriceRaceDecided later uses it for
     * an owned winner.
     */
    private fun createPriceRaceListener(
        session: RewardedFlowSession,
        strategy: RewardedPlacementStrategy,
        race: FullscreenPriceRace,
        entry: FullscreenPriceRace.Entry,
    ): RewardedAttemptListener = MainThreadRewardedAttemptListener(delegate = object : RewardedAttemptListener {
        private fun isCurrent(): Boolean =
            currentSession === session && priceRace === race

        private fun elapsedMs(): Long? =
            entry.startedAt?.let { now() - it }

        override fun onLoaded() {
            if (!isCurrent()) return
            entry.loadDurationMs = elapsedMs()
            NetHealthAdsRegistry.markLoadSuccess(entry.key.provider)
            AnalyticsManager.trackEvent(
                AnalyticsEvent.ThirdsPartAdsLoaded(
                    adPlacement = strategy.adPlacement,
                    provider = entry.key.provider.rawName,
                    isActiveVPN = DeviceHelper.isVpnActive(),
                    internetEnabled = ApplicationLoader.isNetworkOnline(),
                    latencyMs = entry.loadDurationMs,
                    adSource = entry.handler.getAdSource(),
                    adType = adFormat(entry.key.type)
                )
            )
            race.onLoaded(entry)
        }

        override fun onLoadFailed(errorCode: Int?, message: String?) {
            if (!isCurrent()) return
            trackLoadError(
                strategy = strategy,
                key = entry.key,
                errorCode = errorCode,
                errorText = message,
                loadTime = elapsedMs()
            )
            race.onFailed(entry)
        }

        override fun onSdkInitFailed(error: String?) {
            if (!isCurrent()) return
            trackLoadError(
                strategy = strategy,
                key = entry.key,
                errorCode = null,
                errorText = error,
                loadTime = elapsedMs(),
                errorSummary = "sdk_init_failed",
                errorClass = AdErrorClass.CONFIG,
            )
            race.onFailed(entry)
        }

        // Гонке нужны только события загрузки.
        override fun onShown() = Unit

        override fun onViewed(adSource: String?) = Unit

        override fun onClicked() = Unit

        override fun onDismissed() = Unit

        override fun onRewardSignal() = Unit

        override fun onShowFailed(errorCode: Int?, message: String?) = Unit
    })

    private fun preloadPairLabel(it: PreloadPairMember) = it.key.type.name

    /**
     * Preload pair listener on the main thread. isCurrent also requires the member to still be
     * loading, so a member already settled or cancelled ignores late events.
     */
    private fun createPreloadPairListener(
        session: RewardedFlowSession,
        strategy: RewardedPlacementStrategy,
        pair: PreloadPair,
        member: PreloadPairMember,
    ): RewardedAttemptListener = MainThreadRewardedAttemptListener(delegate = object : RewardedAttemptListener {
        private fun isCurrent(): Boolean =
            currentSession === session && preloadPair === pair && pair.loading.contains(member)

        private fun elapsedMs(): Long = now() - member.startedAt

        override fun onLoaded() {
            if (!isCurrent()) return
            NetHealthAdsRegistry.markLoadSuccess(member.key.provider)
            AnalyticsManager.trackEvent(
                AnalyticsEvent.ThirdsPartAdsLoaded(
                    adPlacement = strategy.adPlacement,
                    provider = member.key.provider.rawName,
                    isActiveVPN = DeviceHelper.isVpnActive(),
                    internetEnabled = ApplicationLoader.isNetworkOnline(),
                    latencyMs = elapsedMs(),
                    adSource = member.handler.getAdSource(),
                    adType = adFormat(member.key.type)
                )
            )
            // The member leaves the loading list and its listener is detached before it is cached,
            // so cache use cannot route events back here. Settling then checks whether the pair is
            // done.
            pair.loading.remove(member)
            pair.hasLoaded = true
            member.handler.setSwapListener(null)
            rewardedCache.markLoaded(
                key = member.key,
                handler = member.handler,
                scopedToPlacement = warmScopeFor(strategy, member.key, session.request.placement),
                loadedForPlacement = session.request.placement,
            )
            onPreloadPairMemberSettled(session, pair)
        }

        override fun onLoadFailed(errorCode: Int?, message: String?) {
            if (!isCurrent()) return
            trackLoadError(
                strategy = strategy,
                key = member.key,
                errorCode = errorCode,
                errorText = message,
                loadTime = elapsedMs()
            )
            onPreloadPairMemberFailed(session, pair, member)
        }

        override fun onSdkInitFailed(error: String?) {
            if (!isCurrent()) return
            trackLoadError(
                strategy = strategy,
                key = member.key,
                errorCode = null,
                errorText = error,
                loadTime = elapsedMs(),
                errorSummary = "sdk_init_failed",
                errorClass = AdErrorClass.CONFIG,
            )
            onPreloadPairMemberFailed(session, pair, member)
        }

        // Парному прогреву нужны только события загрузки.
        override fun onShown() = Unit

        override fun onViewed(adSource: String?) = Unit

        override fun onClicked() = Unit

        override fun onDismissed() = Unit

        override fun onRewardSignal() = Unit

        override fun onShowFailed(errorCode: Int?, message: String?) = Unit
    })

    /**
     * A failed member is destroyed rather than cached before the pair is settled.
     */
    private fun onPreloadPairMemberFailed(
        session: RewardedFlowSession,
        pair: PreloadPair,
        member: PreloadPairMember,
    ) {
        pair.loading.remove(member)
        member.handler.destroy()
        onPreloadPairMemberSettled(session, pair)
    }

    /**
     * The pair ends when its last member settles. preloadPair is reset first, so no listener still
     * counts as current.
     */
    private fun onPreloadPairMemberSettled(
        session: RewardedFlowSession,
        pair: PreloadPair,
    ) {
        if (pair.loading.isNotEmpty()) return
        preloadPair = null
        finishPreloadPair(session, pair)
    }

    /**
     * Any loaded member makes the warm-up a success, "preloaded". Otherwise it goes to the
     * all-failed path, which ends a preload without a warning.
     */
    private fun finishPreloadPair(
        session: RewardedFlowSession,
        pair: PreloadPair,
    ) {
        if (pair.hasLoaded) {
            finishFlow(session, "preloaded")
        } else {
            onAllAttemptsFailed(session)
        }
    }

    /**
     * The loads still in progress are cancelled, not destroyed, and the list is emptied so their
     * listeners go stale.
     */
    private fun cancelPreloadPair() {
        val pair = preloadPair ?: return
        preloadPair = null
        pair.loading.forEach { member ->
            member.handler.cancel()
        }
        pair.loading.clear()
    }

    // Передаёт уже идущие загрузки прогрева в гонку цен.
    private fun takeOverPreloadLoads(session: RewardedFlowSession): List<FullscreenPriceRace.Entry> {
        preloadPair?.let { pair ->
            preloadPair = null
            return pair.loading.map { member ->
                FullscreenPriceRace.Entry(member.key, member.handler, FullscreenPriceRace.Origin.PRELOAD, member.startedAt)
            }
        }
        val key = session.currentAttempt
        val handler = activeHandler
        return if (key != null && handler != null && PRICE_COMPARE_KEYS.contains(key)) {
            activeHandler = null
            listOf(FullscreenPriceRace.Entry(key, handler, FullscreenPriceRace.Origin.PRELOAD, startedAt = session.currentAttemptStartedAt))
        } else emptyList()
    }

    /**
     * Returns the placement to reserve a warmed CAS ad for, or null when the
     * strategy does not reserve warmed ads.
     */
    private fun warmScopeFor(
        strategy: RewardedPlacementStrategy,
        key: RewardedAttemptKey,
        placement: AdPlacement
    ): AdPlacement? = placement.takeIf {
        strategy.shouldReserveWarmedAd() && key.provider == AdsProvider.AdsProviderCas
    }

    /**
     * Создаёт [RewardedAttemptListener] с main-thread обёрткой. Колбеки привязаны
     * к [session] и игнорируются, если эта сессия уже не текущая.
     */
    private fun createAttemptListener(
        session: RewardedFlowSession,
        strategy: RewardedPlacementStrategy,
        attempt: RewardedAttemptKey,
        handler: RewardedAttemptHandler,
    ): RewardedAttemptListener {
        return MainThreadRewardedAttemptListener(object : RewardedAttemptListener {
            override fun onLoaded() {
                if (currentSession != session) return
                // An interstitial that fills a rewarded request gets no server callback,
                // so it is treated as a failed load.
                if (session.mode == FlowMode.NORMAL && isUnpaidFill(session, strategy, handler)) {
                    trackLoadError(
                        strategy, attempt, null,
                        "Interstitial fill of a rewarded request gets no server callback",
                        session.attemptDurationMs(),
                        "interstitial_fill_under_webhook",
                        AdErrorClass.NO_FILL,
                    )
                    onAttemptLoadFailed(session)
                    return
                }
                cancelAdLoadWatchdog()
                NetHealthAdsRegistry.markLoadSuccess(attempt.provider)
                AnalyticsManager.trackEvent(
                    AnalyticsEvent.ThirdsPartAdsLoaded(
                        adPlacement = strategy.adPlacement,
                        nameAdKey = attempt.provider.rawName,
                        isVpn = DeviceHelper.isVpnActive(),
                        hasInternet = ApplicationLoader.isNetworkOnline(),
                        requestTime = session.attemptDurationMs()?.also { session.currentAttemptLoadDurationMs = it },
                        adSource = handler.getAdSource(),
                        adFormat = adFormat(attempt.type),
                    ),
                )
                // weak mode: только кэшируем, без показа
                if (session.mode == FlowMode.PRELOAD_ONLY) {
                    // The handler goes to the cache, its listener is detached, and activeHandler
                    // is reset before finishFlow, so clearCurrentHandler does not cancel the
                    // cached ad.
                    rewardedCache.markLoaded(
                        attempt,
                        handler,
                        warmScopeFor(strategy, attempt, session.request.placement),
                        session.request.placement,
                    )
                    handler.setSwapListener(null)
                    activeHandler = null
                    finishFlow(session, "preloaded")
                    return
                }
                proceedToShow(session, strategy, attempt, handler)
            }

            override fun onClicked() {
                if (currentSession != session) return
                AppOpenAdManager.onExternalAdClicked()
                // markClicked decides whether this click is tracked. The click count is logged
                // either way.
                val tracked = session.markClicked()
                if (StorageGateway.isLogsEnabled) {
                    taggedTimber.timber.d("${taggedTimber.tagPrefix} onClicked() | attempt: $attempt, placement: ${session.request.placement}, clickCount: ${session.clickCount}, tracked: $tracked")
                }
                if (tracked) {
                    AnalyticsManager.trackEvent(
                        AnalyticsEvent.ThirdsPartAdsClick(
                            adPlacement = strategy.adPlacement,
                            nameAdKey = attempt.provider.rawName,
                            adFormat = adFormat(attempt.type),
                            adSource = session.currentAdSource,
                        )
                    )
                }
            }

            override fun onRewardSignal() {
                if (StorageGateway.isLogsEnabled) {
                    taggedTimber.timber.d("${taggedTimber.tagPrefix} onRewardSignal() | attempt: $attempt, placement: ${session.request.placement}, isUserRewardedCalled: ${session.isUserRewardedCalled}, isRewardSubmissionInProgress: ${session.isRewardSubmissionInProgress}")
                }
                // Stale-session guard: колбеки неактуальной сессии игнорируем.
                if (currentSession != session) {
                    if (StorageGateway.isLogsEnabled) {
                        taggedTimber.timber.d("${taggedTimber.tagPrefix} onRewardSignal() | skipped: stale_session | attempt: $attempt")
                    }
                    return
                }
                // A grace runnable still pending means the ad was already closed. The reward then
                // counts as late, and a late-reward event is tracked before the submit.
                val timeoutWasPending = session.pendingDismissTimeoutRunnable != null
                cancelDismissTimeoutRunnable(session, "reward_signal_arrived")
                if (timeoutWasPending) {
                    if (StorageGateway.isLogsEnabled) {
                        taggedTimber.timber.d("${taggedTimber.tagPrefix} onRewardSignal() | late_reward_recovered | attempt: $attempt")
                    }
                    // Фиксируем факт recovery
                    val lateAdSource = session.currentAdSource ?: handler.getAdSource()
                    AnalyticsManager.trackEvent(
                        AnalyticsEvent.ThirdsPartAdsLateReward(
                            adPlacement = strategy.adPlacement,
                            nameAdKey = attempt.provider.rawName,
                            adSource = lateAdSource,
                        )
                    )
                }
                submitReward(session, strategy, attempt)
            }

            override fun onShowFailed(errorCode: Int?, message: String?) {
                if (currentSession != session) return
                cancelAdShowWatchdog()
                session.isAdVisible = false
                // The app was not in foreground before the ad started: defer the show
                // while retries remain, otherwise report that they are exhausted.
                if (AdErrorClassifier.isAppNotForeground(attempt.provider, errorCode)
                    && !session.adShowingNotified
                    && !session.isUserRewardedCalled
                ) {
                    if (session.tryDeferAfterNotForeground(3)) {
                        // Еще есть попытки → откладываем показ.
                        deferShow(
                            session, strategy, attempt, handler,
                            RewardedShowBlocker.NOT_FOREGROUND,
                        )
                        return
                    }
                    reportNotForegroundRetriesExhausted(session, attempt, handler)
                }
                CasSoundPolicy.onFullscreenFlowFinished()
                if (StorageGateway.isLogsEnabled) {
                    taggedTimber.timber.e("${taggedTimber.tagPrefix} onShowFailed() | reward_submission_not_possible | attempt: $attempt, placement: ${session.request.placement}, errorCode: $errorCode, message: $message")
                }
                // A show that failed is treated as final: the hold outcome is tracked, loading is
                // hidden, the SDK init state is reset, and the user is warned before the flow
                // ends.
                trackDeferredOutcome(session, "show_failed")
                cancelAdLoadWatchdog()
                hideLoading(session)
                onNeedResetSdkInitState()
                val showFailSource = session.currentAdSource ?: handler.getAdSource()
                AnalyticsManager.trackEvent(
                    AnalyticsEvent.ThirdsPartAdsRenderError(
                        adPlacement = strategy.adPlacement,
                        errorCode = message,
                        nameAdKey = attempt.provider.rawName,
                        adSource = showFailSource,
                    ),
                )
                clearCurrentHandler()
                // Провальный показ — показываем «реклама не показалась».
                showWarningWithAdsNoShowing(session)
                finishFlow(session, "show_failed")
            }

            override fun onLoadFailed(errorCode: Int?, message: String?) {
                if (currentSession != session) return
                // A held show can no longer be used: drop it instead of counting a load failure.
                if (session.isShowDeferred) {
                    dropHeldShow(session, "expired")
                    return
                }
                trackLoadError(strategy, attempt, errorCode, message, session.attemptDurationMs())
                onAttemptLoadFailed(session)
            }

            override fun onSdkInitFailed(error: String?) {
                if (currentSession != session) return
                trackLoadError(
                    strategy, attempt, null, error, session.attemptDurationMs(),
                    "sdk_init_failed", AdErrorClass.CONFIG,
                )
                onAttemptLoadFailed(session)
            }

            override fun onShown() {
                if (currentSession != session) return
                cancelAdShowWatchdog()
                trackDeferredOutcome(session, "shown")
                session.isAdVisible = true
                // The first show time is kept across repeated onShown calls. resumeVisibility then
                // starts counting visible time from now.
                session.adShownAtMs = session.adShownAtMs ?: SystemClock.elapsedRealtime()
                // resumeVisibility начинает накапливать время видимости; порог viewableMin
                // фиксируется из конфига при первом показе.
                session.resumeVisibility(SystemClock.elapsedRealtime())
                session.viewableMinMs = session.viewableMinMs ?: AdsConfigManager.adsConfig.viewableMinMs.toLong()
                scheduleViewableImpression(session)
                hideLoading(session)
                // Render is tracked only once per session.
                if (!session.adShowingNotified) {
                    session.adShowingNotified = true
                    val renderSource = session.currentAdSource ?: handler.getAdSource()
                    AnalyticsManager.trackEvent(
                        AnalyticsEvent.ThirdsPartAdsRender(
                            adPlacement = strategy.adPlacement,
                            nameAdKey = attempt.provider.rawName,
                            adSource = renderSource,
                        ),
                    )
                    session.request.loadingCallbacks?.onAdShowing?.invoke(session.isCurrentAttemptWarm)
                }
            }

            override fun onViewed(adSource: String?) {
                if (currentSession != session) return
                // A null ad source keeps the value already known. markViewed lets only the first
                // view through, and that view also fixes the impression counters and tries the
                // viewable impression.
                session.currentAdSource = adSource ?: session.currentAdSource
                val newlyTracked = session.markViewed()
                if (newlyTracked) {
                    NetHealthAdsRegistry.markImpression(attempt.provider)
                    ensureImpressionCounters(session, attempt, handler)
                    AnalyticsManager.trackEvent(
                        AnalyticsEvent.ThirdsPartAdsView(
                            adPlacement = strategy.adPlacement,
                            nameAdKey = attempt.provider.rawName,
                            adFormat = adFormat(attempt.type),
                            adSource = session.currentAdSource,
                            isVpn = DeviceHelper.isVpnActive(),
                            hasInternet = ApplicationLoader.isNetworkOnline(),
                            impressionCounters = session.impressionCounters,
                        ),
                    )
                    trackFullscreenViewableImpression(session, attempt, handler)
                }
            }

            override fun onDismissed() {
                if (currentSession != session) return
                cancelAdShowWatchdog()
                session.isAdVisible = false
                session.isAdDismissed = true
                CasSoundPolicy.onFullscreenFlowFinished()
                // Закрываем окно видимости — время, накопленное до dismiss.
                session.pauseVisibility(SystemClock.elapsedRealtime())
                cancelViewableImpression(session)
                // The ad is closed, so view quality is reported now with the visible time
                // accumulated until the dismiss.
                trackFullscreenViewQuality(session, attempt, handler)
                // CAS ad dismissed before any reward arrived: wait for a late reward signal
                // instead of finishing right away.
                if (
                    (attempt.type == AdRewardedType.REWARDED || session.isPriceCompared)
                    && attempt.provider == AdsProvider.AdsProviderCas
                    && !session.isUserRewardedCalled
                    && !session.isRewardSubmissionInProgress
                    && session.pendingDismissTimeoutRunnable == null
                ) {
                    scheduleDismissedWithoutRewardTimeout(session, strategy, attempt)
                    return
                }
                finishOnDismissed(session, strategy, attempt)
            }

            override fun onRevenuePaid(revenue: AdRevenueInfo) {
                if (currentSession != session) return
                // The first ad source known wins. Preloads forward the revenue to the caller but
                // do not report it, and so take no impression counters.
                session.currentAdSource = session.currentAdSource ?: revenue.adSource
                // Weak mode: только кешируется, не должен засвечивать impressionCount.
                if (session.mode != FlowMode.PRELOAD_ONLY) {
                    ensureImpressionCounters(session, attempt, handler)
                    AdRevenueReporter.report(
                        placement = strategy.adPlacement,
                        adPlatform = attempt.provider.rawName,
                        adFormat = adFormat(attempt.type),
                        info = revenue,
                        counters = session.impressionCounters,
                    )
                }
                session.request.loadingCallbacks?.onRevenuePaid?.invoke(revenue)
            }
        })
    }

    /**
     * Example: a base of "rewarded_submit_rejected" on DAILY_CHECK_IN gives
     * "rewarded_submit_rejected_daily_checkin". A placement not listed below uses its lowercased
     * enum name.
     */
    fun rewardIssueType(base: String, session: RewardedFlowSession): String =
        "${base}_${rewardIssueKey(session.request.placement)}"

    /** Стабильный ключ placement'а для типа reward-ошибки. */
    private fun rewardIssueKey(placement: AdPlacement): String = when (placement) {
        AdPlacement.AI_CREDITS -> "ai_bot_credits"
        AdPlacement.DAILY_CHECK_IN -> "daily_checkin"
        AdPlacement.MINI_APP -> "mini_app"
        AdPlacement.INTRO_DEMO_PREMIUM -> "premium_demo"
        else -> placement.name.lowercase()
    }

    /** Теги для reward-ошибок. */
    fun rewardIssueTags(
        session: RewardedFlowSession,
        strategy: RewardedPlacementStrategy,
        providerKey: String,
        adType: AdRewardedType,
    ): Map<String, String> = mapOf(
        "ad_placement" to session.request.placement.name,
        "ad_provider" to providerKey,
        "ad_type" to adType.name,
        "webhook_mode" to strategy.isWebhookOnlyMode(session.request).toString(),
    )

    private fun createActivityCallbacks(
        session: RewardedFlowSession,
        callback: Callback
    ): Application.ActivityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        override fun onActivityStarted(activity: Activity) {}

        // Fires on the resume of any activity, but only while the session is current and the
        // callback is still pending. The callbacks stay registered until
        // clearActivityLifecycleCallbacks removes them.
        override fun onActivityResumed(activity: Activity) {
            if (currentSession !== session || !hasPendingResumeCallback(session)) return
            callback.invoke()
            session.isResumeCallbackConsumed = true
            maybeFinishAfterRewardHandling(session)
        }

        override fun onActivityPaused(activity: Activity) {}

        override fun onActivityStopped(activity: Activity) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {}
    }

    /**
     * Attempts that are not REWARDED end as "dismissed". A REWARDED attempt ends as
     * "reward_flow_completed" once the reward was granted or skipped by the strategy, and
     * otherwise as "dismissed_reward_failed".
     */
    private fun resolveTerminalReason(session: RewardedFlowSession): String {
        if (session.currentAttempt?.type != AdRewardedType.REWARDED) {
            return "dismissed"
        }
        if (session.isRewardGranted) {
            return "reward_flow_completed"
        }
        return "dismissed_reward_failed"
    }

    /**
     * True only when the request has onAdTrackedAndResumed and it was neither invoked nor
     * consumed.
     */
    internal fun hasPendingResumeCallback(session: RewardedFlowSession): Boolean =
        session.request.loadingCallbacks?.onAdTrackedAndResumed != null && !session.isResumeCallbackConsumed

    /**
     * The first matching lock wins, in this order. Example: a DAILY_CHECK_IN submit in flight
     * gives "daily_check_in:submitting".
     */
    private fun describeActiveSessionLock(session: RewardedFlowSession): String {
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

    /**
     * A session that is still only loading is not locked. start() replaces it, except in the
     * preload promotion handled earlier.
     */
    private fun isStartLockedByActiveSession(session: RewardedFlowSession): Boolean =
        session.isRewardSubmissionInProgress ||
            session.isAdVisible ||
            session.isShowDeferred ||
            hasPendingResumeCallback(session) ||
            session.isErrorOnResumeScheduled

    /**
     * Checked only after the lock check. Example: a session locked because its show is held, with
     * the ad neither shown nor dismissed, counts as still loading and gets the "keeps loading"
     * toast.
     */
    private fun isActiveSessionStillLoading(session: RewardedFlowSession): Boolean =
        !session.isAdVisible &&
            !session.isAdDismissed &&
            !session.isUserRewardedCalled &&
            !session.isRewardSubmissionInProgress &&
            !session.isErrorOnResumeScheduled

    /**
     * Moves on to the next planned attempt after cancelling the watchdog and the current handler.
     * Stale sessions are ignored.
     */
    private fun onAttemptLoadFailed(session: RewardedFlowSession) {
        if (currentSession !== session) {
            return
        }
        cancelAdLoadWatchdog()
        clearCurrentHandler()
        session.currentAttemptIndex++
        loadNextAttempt(session)
    }

    /**
     * Preloads and rewarded sessions stay silent. A webhook fallback shows its refusal instead.
     * The caller's onNoAdsAvailable comes next, and MINI_APP gets nothing further. Otherwise a
     * Bulletin shows the no-ads or the no-internet message, depending on the network.
     */
    private fun showNoAdsAvailableWarning(session: RewardedFlowSession) {
        if (session.isUserRewardedCalled) return
        if (session.mode == FlowMode.PRELOAD_ONLY) return
        if (reportWebhookFallbackFailure(session, "no_ad")) return
        val noAdsCallback = session.request.loadingCallbacks?.onNoAdsAvailable
        if (noAdsCallback != null) {
            AndroidUtilities.runOnUIThread { noAdsCallback.invoke() }
            return
        }
        if (session.request.placement == AdPlacement.MINI_APP) return
        val messageId = if (ApplicationLoader.isNetworkOnline()) {
            R.string.ads_no_available
        } else {
            R.string.common_error_no_internet
        }
        AndroidUtilities.runOnUIThread {
            LaunchActivity.getSafeLastFragment()?.showForkErrorBulletin(resourceManager.getString(messageId))
        }
    }

    /**
     * Same order as the no-ads warning, but preload sessions are not excluded here, and the
     * callback used is onShowFailed.
     */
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

    /**
     * A session already rewarded is not warned. The message goes to the caller's callback or to
     * the request's error callback, posted to the UI thread.
     */
    private fun showDismissedWithoutRewardWarning(session: RewardedFlowSession) {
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

    /**
     * show is the dialog's cancel action. A custom showLoading callback replaces the dialog, and
     * the cancel action is then not used.
     */
    private fun showLoading(
        session: RewardedFlowSession,
        activity: LaunchActivity,
        show: () -> Unit
    ) {
        val callbacks = session.request.loadingCallbacks
        if (callbacks?.showLoading != null) {
            callbacks.showLoading.invoke()
            return
        }
        activity.showLoadingDialog(true) { show.invoke() }
    }

    /**
     * A custom hideLoading callback takes priority. Otherwise the dialog is hidden on the given
     * activity, which defaults to the session's target.
     */
    internal fun hideLoading(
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

    /**
     * Errors are deferred while the ad is on screen, otherwise queued for a resume when the app is
     * in the background, and otherwise shown at once.
     */
    fun notifyError(message: String?, flowSession: RewardedFlowSession?) {
        if (shouldDeferErrorUntilAdDismiss(flowSession)) {
            flowSession?.let { enqueueDeferredError(it, message, "ad_visible") }
            return
        }
        if (maybeScheduleErrorDisplayOnResume(message, flowSession)) {
            return
        }
        dispatchErrorNow(message, flowSession)
    }

    /**
     * Only the current session with its ad visible and not dismissed defers errors. Errors for a
     * stale session go through the other two routes.
     */
    private fun shouldDeferErrorUntilAdDismiss(targetSession: RewardedFlowSession?): Boolean {
        val session = targetSession ?: return false
        return currentSession === session && session.isAdVisible && !session.isAdDismissed
    }

    /**
     * Only NORMAL flows report a finished show, and only for the three dismissal reasons, so show
     * failures, cancellations and preloads yield null.
     */
    private fun computeShowFinishedType(
        session: RewardedFlowSession,
        terminalReason: String
    ): AdRewardedType? {
        if (session.mode != FlowMode.NORMAL) return null
        return when (terminalReason) {
            "reward_flow_completed", "dismissed", "dismissed_reward_failed" ->
                session.currentAttempt?.type
            else -> null
        }
    }

    /**
     * Either onAdShowing having fired or a reward signal counts as a successful show for the
     * cache.
     */
    private fun releaseConsumedCacheSlot(session: RewardedFlowSession) {
        val showSucceeded = session.adShowingNotified || session.isUserRewardedCalled
        session.consumedCacheKey?.let { rewardedCache.release(it, showSucceeded) }
    }

    /**
     * Fires at most once per session, posted to the UI thread. Promoted sessions are created with
     * the flag set, so they do not fire it.
     */
    private fun fireOnFinished(session: RewardedFlowSession, terminalReason: String) {
        if (session.isOnFinishedFired) return
        session.isOnFinishedFired = true
        val onFinished = session.request.loadingCallbacks?.onFinished ?: return
        AndroidUtilities.runOnUIThread {
            onFinished.invoke(terminalReason)
        }
    }

    /**
     * The watchdog is cancelled before it is posted, so a restart resets the full 90 s instead of
     * adding a second timer.
     */
    private fun startAdLoadWatchdog() {
        AndroidUtilities.cancelRunOnUIThread(adLoadWatchdogRunnable)
        AndroidUtilities.runOnUIThread(adLoadWatchdogRunnable, TIMEOUT_LOAD)
    }

    private fun cancelAdLoadWatchdog() {
        AndroidUtilities.cancelRunOnUIThread(adLoadWatchdogRunnable)
    }

    private fun startAdShowWatchdog() {
        AndroidUtilities.cancelRunOnUIThread(adShowWatchdogRunnable)
        AndroidUtilities.runOnUIThread(adShowWatchdogRunnable, TIMEOUT_SHOW)
    }

    private fun cancelAdShowWatchdog() {
        AndroidUtilities.cancelRunOnUIThread(adShowWatchdogRunnable)
    }

    /**
     * The foreground check runs only while LaunchActivity is resumed. When not resumed,
     * isAppInForeground is false without calling FullscreenForegroundCheck.
     */
    private fun resolveShowBlocker(): RewardedShowBlocker? {
        val isResumed = LaunchActivity.isResumed
        val isAppInFront = isResumed &&
            FullscreenForegroundCheck.isAppInFront(ApplicationLoader.applicationContext)
        return RewardedShowBlocker.resolve(
            isPasscodeLocked = SharedConfig.isWaitingForPasscodeEnter,
            isActivityForeground = isResumed,
            isAppInForeground = isAppInFront
        )
    }

    /**
     * Stamps the load time, then either holds the ad or shows it. Without an activity the attempt
     * counts as failed.
     */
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
        session.loadedAtMs = SystemClock.elapsedRealtime()
        val blocker = resolveShowBlocker()
        if (blocker != null) {
            deferShow(session, strategy, key, handler, blocker)
            return
        }
        showLoadedAd(session, strategy, key, handler, activity)
    }

    /**
     * Clears the hold state and its runnables, asks the strategy for the show data of this
     * attempt, and starts the show watchdog before show(). The watchdog therefore covers SDKs that
     * never call back.
     */
    private fun showLoadedAd(
        session: RewardedFlowSession,
        strategy: RewardedPlacementStrategy,
        key: RewardedAttemptKey,
        handler: RewardedAttemptHandler,
        activity: LaunchActivity
    ) {
        session.isShowDeferred = false
        session.lastLoggedBlocker = null
        cancelDeferredShowRunnables()
        session.currentShowData = strategy.showDataForAttempt(key, session.request)
        CasSoundPolicy.onFullscreenFlowStarted()
        startAdShowWatchdog()
        handler.show(activity, session.currentShowData)
    }

    private fun scheduleForegroundPoll() {
        scheduleDeferredShow(reason = "foreground_poll", delayMs = 1_000L)
    }

    /**
     * msUntilHoldExpires returns null when there is no expiry to schedule. The single expiry
     * runnable is replaced, not stacked.
     */
    private fun scheduleDeferredShowExpiry(session: RewardedFlowSession) {
        val expiresInMs = session.msUntilHoldExpires(
            SystemClock.elapsedRealtime(),
            deferredShowTtlMs()
        ) ?: return
        AndroidUtilities.cancelRunOnUIThread(deferredShowExpiryRunnable)
        AndroidUtilities.runOnUIThread(deferredShowExpiryRunnable, expiresInMs)
    }

    /**
     * Posts itself again for the remaining time if the hold has not expired yet. Otherwise the
     * hold is reported and dropped as "expired".
     */
    private fun checkDeferredShowExpiry() {
        val session = currentSession ?: return
        if (!session.isShowDeferred) return
        val expiresInMs = session.msUntilHoldExpires(
            SystemClock.elapsedRealtime(),
            deferredShowTtlMs()
        ) ?: return
        if (expiresInMs > 0) {
            AndroidUtilities.runOnUIThread(deferredShowExpiryRunnable, expiresInMs)
            return
        }
        reportHeldShowNotReleased(session)
        dropHeldShow(session, outcome = "expired")
    }

    /**
     * Reported only when nothing blocks the show or the app is merely in the background. Holds
     * blocked by a passcode or by a LaunchActivity that is not resumed are expected and stay
     * silent.
     */
    private fun reportHeldShowNotReleased(session: RewardedFlowSession) {
        val blocker = resolveShowBlocker()
        if (blocker != null && blocker != RewardedShowBlocker.NOT_FOREGROUND) return
        SentryHelper.captureIssue(
            type = "rewarded_deferred_show_not_released",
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
            type = "rewarded_not_foreground_retries_exhausted",
            message = "A show kept being refused as not in foreground, the loaded ad is dropped",
            tags = mapOf(
                "ad_placement" to session.request.placement.name,
                "ad_type" to key.type.name,
                "ad_source" to (session.currentAdSource ?: handler.getAdSource() ?: ""),
                "is_resumed" to LaunchActivity.isResumed.toString(),
                "not_in_front" to notInFrontTag()
            ),
            level = SentryLevel.WARNING
        )
    }

    private fun notInFrontTag(): String =
        FullscreenForegroundCheck.notInFrontReason(ApplicationLoader.applicationContext) ?: "none"

    // region Deferred show

    private fun cancelDeferredShowRunnables() {
        AndroidUtilities.cancelRunOnUIThread(deferredShowRunnable)
        AndroidUtilities.cancelRunOnUIThread(deferredShowExpiryRunnable)
    }

    // The validation limit is configured in minutes.
    private fun deferredShowTtlMs() =
        AdsConfigManager.adsConfig.adValidationLimit * 60_000L

    // endregion

    private fun clearCurrentHandler() {
        activeHandler?.let { handler ->
            if (currentSession?.isCurrentAttemptWarm == true) {
                // Keep a cache-served handler warm for reuse, only detach its swap listener.
                handler.setSwapListener(null)
            } else {
                handler.cancel()
            }
        }
        activeHandler = null
    }

    /**
     * Removes the resume callbacks for the tracked ad. keepErrorResume keeps a scheduled error
     * wait registered, and finishFlow relies on that. The stored activity reference is dropped, so
     * a later resolveTargetActivity falls back to LaunchActivity.instance.
     */
    private fun clearActivityLifecycleCallbacks(session: RewardedFlowSession, keepErrorResume: Boolean = false) {
        val activity = resolveTargetActivity(session)
        session.activityLifecycleCallbacks?.let { callbacks ->
            activity?.application?.unregisterActivityLifecycleCallbacks(callbacks)
        }
        session.activityLifecycleCallbacks = null
        if (!keepErrorResume || !session.isErrorOnResumeScheduled) {
            session.errorResumeLifecycleCallbacks?.let { callbacks ->
                activity?.application?.unregisterActivityLifecycleCallbacks(callbacks)
            }
            session.errorResumeLifecycleCallbacks = null
            session.isErrorOnResumeScheduled = false
        }
        session.targetActivity = null
    }

    /**
     * The stored activity is used when it is a LaunchActivity that is neither finishing nor
     * destroyed. Otherwise the current instance is used and stored for later.
     */
    private fun resolveTargetActivity(session: RewardedFlowSession): LaunchActivity? {
        val fallbackActivity = (session.targetActivity?.get() as? LaunchActivity)
            ?.takeUnless { it.isFinishing || it.isDestroyed }
            ?: LaunchActivity.instance

        return fallbackActivity?.also { session.targetActivity = WeakReference(it) }
    }

    private fun getStrategy(placement: AdPlacement): RewardedPlacementStrategy? =
        strategies[placement]

    /**
     * Counters are drawn once per session, from the first view or revenue event, and reused by
     * later events.
     */
    private fun ensureImpressionCounters(
        session: RewardedFlowSession,
        key: RewardedAttemptKey,
        handler: RewardedAttemptHandler,
    ) {
        if (session.impressionCounters != null) return
        session.impressionCounters =
            AdsImpressionCounters.next(adFormat(key.type), handler.getCreativeId())
    }

    /**
     * Skipped for an ad that was never shown and never accumulated visible time, and sent once per
     * session. The viewable impression is tried first, at the same moment, so both events agree on
     * the visible time.
     */
    private fun trackFullscreenViewQuality(
        session: RewardedFlowSession,
        key: RewardedAttemptKey? = session.currentAttempt,
        handler: RewardedAttemptHandler? = activeHandler,
    ) {
        if (session.adShownAtMs == null && session.visibleMsAccumulated == 0L) return
        if (session.isViewQualityReported || key == null) return

        val nowElapsedMs = SystemClock.elapsedRealtime()
        trackFullscreenViewableImpression(session, key, handler, nowElapsedMs)
        session.isViewQualityReported = true

        // isViewable compares visible time with the threshold fixed at first show. Example: 4200
        // ms visible against 5000 ms gives false.
        val viewedMs = session.visibleMs(nowElapsedMs)
        val config = AdsConfigManager.adsConfig
        val minMs = session.viewableMinMs ?: config.viewableMinMs.toLong()
        AnalyticsManager.trackEvent(
            AnalyticsEvent.AdViewQuality(
                placement = session.request.placement,
                provider = key.provider.rawName,
                adFormat = adFormat(key.type),
                adSource = session.currentAdSource ?: handler?.getAdSource(),
                viewedMs = viewedMs,
                viewedPct = MAX_VISIBLE_PERCENT,
                isViewable = viewedMs >= minMs,
                viewableMinMs = minMs,
                viewableMinPct = config.viewableMinPercent(),
                impressionCounters = session.impressionCounters,
            )
        )
    }

    // Fires the viewable impression once the shown ad has been visible long enough;
    // reschedules itself while the ad is not viewable yet.
    private fun scheduleViewableImpression(session: RewardedFlowSession) {
        cancelViewableImpression(session)
        if (session.adShownAtMs == null) return
        val delayMs = session.msUntilViewable(SystemClock.elapsedRealtime()) ?: return

        val runnable = Runnable {
            session.viewableImpressionRunnable = null
            if (currentSession !== session) return@Runnable
            val remaining = session.msUntilViewable(SystemClock.elapsedRealtime())
            if (remaining == null || remaining != 0L) {
                scheduleViewableImpression(session)
                return@Runnable
            }
            // The viewable impression waits for onViewed. Without it, onViewed itself sends the
            // impression later.
            if (session.isViewTracked) {
                trackFullscreenViewableImpression(session)
            }
        }
        session.viewableImpressionRunnable = runnable
        AndroidUtilities.runOnUIThread(runnable, delayMs)
    }

    private fun cancelViewableImpression(session: RewardedFlowSession) {
        session.viewableImpressionRunnable?.let(AndroidUtilities::cancelRunOnUIThread)
        session.viewableImpressionRunnable = null
    }

    /**
     * The error class defaults to the classifier's verdict for this provider and code. Timeouts
     * and SDK init failures pass their own class.
     */
    private fun trackLoadError(
        strategy: RewardedPlacementStrategy,
        key: RewardedAttemptKey,
        errorCode: Int?,
        errorText: String?,
        loadTime: Long?,
        errorSummary: String? = null,
        errorClass: AdErrorClass = AdErrorClassifier.forProvider(key.provider, errorCode),
    ) {
        // Every load error counts against the provider's network health.
        NetHealthAdsRegistry.markLoadError(key.provider, errorClass)
        AnalyticsManager.trackEvent(
            AnalyticsEvent.ThirdsPartAdsError(
                placement = strategy.adPlacement,
                isVpnEnabled = DeviceHelper.isVpnActive(),
                isConnectionEnable = ApplicationLoader.isNetworkOnline(),
                errorCode = errorCode,
                errorText = errorText,
                provider = key.provider.rawName,
                errorClass = errorClass,
                loadTimeMs = loadTime,
                errorSummary = errorSummary,
                adFormat = adFormat(key.type),
            )
        )
    }

    private fun trackLoadTimeout(
        strategy: RewardedPlacementStrategy,
        key: RewardedAttemptKey,
        loadTime: Long?,
    ) {
        trackLoadError(
            strategy = strategy,
            key = key,
            errorCode = null,
            errorText = "Rewarded ad load timeout exceeded",
            loadTime = loadTime,
            errorSummary = "loading_timeout",
            // The load did not finish in time: a client-side timeout.
            errorClass = AdErrorClass.CLIENT_TIMEOUT,
        )
    }

    /**
     * Offline skips are tracked as NETWORK errors without touching the network health registry.
     */
    private fun trackOfflineSkip(strategy: RewardedPlacementStrategy, key: RewardedAttemptKey) {
        AnalyticsManager.trackEvent(
            AnalyticsEvent.ThirdsPartAdsError(
                placement = strategy.adPlacement,
                isVpnEnabled = DeviceHelper.isVpnActive(),
                isConnectionEnable = false,
                errorCode = null,
                errorText = "offline",
                provider = key.provider.rawName,
                errorClass = AdErrorClass.NETWORK,
                errorSummary = "offline",
                adFormat = adFormat(key.type),
            )
        )
    }

    /**
     * True for an interstitial fill when the request is in webhook-only mode.
     */
    private fun isUnpaidFill(
        session: RewardedFlowSession,
        strategy: RewardedPlacementStrategy,
        handler: RewardedAttemptHandler,
    ): Boolean = handler.isInterstitialFill() && strategy.isWebhookOnlyMode(session.request)

    // Reports a show() call that got neither onShown nor onShowFailed.
    private fun reportShowCallbackTimeout(session: RewardedFlowSession) {
        val provider = session.currentAttempt ?: return
        val strategy = getStrategy(session.request.placement) ?: return
        AnalyticsManager.trackEvent(
            AnalyticsEvent.ThirdsPartAdsRenderError(
                placement = strategy.adPlacement,
                errorSummary = "show_callback_timeout",
                provider = provider.provider.rawName,
                adSource = session.currentAdSource ?: activeHandler?.getAdSource(),
            )
        )
        SentryHelper.captureIssue(
            type = rewardIssueType("rewarded_show_callback_timeout", session),
            message = "Rewarded show() got neither onShown nor onShowFailed, flow cancelled",
            tags = mapOf(
                "ad_provider" to provider.provider.rawName,
                "ad_type" to provider.type.name,
                "from_cache" to session.isCurrentAttemptWarm.toString(),
            ),
            level = SentryLevel.WARNING,
        )
    }

    // Reports a failed rewarded precheck to Sentry; network issues and unauthorized
    // errors are skipped.
    private fun reportPrecheckFailure(session: RewardedFlowSession, error: ErrorModel?) {
        if (error == null) return
        if (error.isNetworkIssue()) return
        if (error.status == ErrorStatus.UNAUTHORIZED ||
            error.status == ApiErrorHandler.ErrorStatus.UNAUTHORIZED) return

        SentryHelper.captureIssue(
            type = rewardIssueType("rewarded_precheck_failed", session),
            message = "Rewarded precheck failed, the user could not start the ad",
            tags = mapOf("error_status" to error.status.analyticsName()),
            throwable = error.originThrowable,
            level = SentryLevel.WARNING,
        )
    }
}

/** Monotonic clock (ms) for attempt and preload timings. */
internal fun now(): Long = SystemClock.elapsedRealtime()
