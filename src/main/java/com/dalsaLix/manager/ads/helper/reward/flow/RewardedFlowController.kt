package com.dalsaLix.manager.ads.helper.reward.flow

import android.app.Application
import android.os.SystemClock
import com.dalsaLix.manager.ads.AdRewardedType
import com.dalsaLix.manager.ads.cas.CasSoundPolicy
import com.dalsaLix.manager.ads.config.AdsConfigManager
import com.dalsaLix.manager.ads.helper.reward.cache.RewardedAdsCache
import com.dalsaLix.manager.ads.helper.reward.handler.RewardedAttemptHandler
import com.dalsaLix.manager.ads.helper.reward.placement.RewardedPlacementStrategy
import com.dalsaLix.manager.ads.helper.reward.planner.RewardedAttemptPlanner
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.network.interceptor.integrity.IntegrityKeyManager
import com.dalsaLix.storage.domain.model.advertisement.AdErrorClass
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.advertisement.AdsProvider
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.utils.extensions.getStackTrace
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.debug.SentryHelper
import com.dalsaLix.utils.extentions.common.showForkErrorBulletin
import com.dalsaLix.utils.extentions.common.showLooperToast
import com.dalsaLix.utils.helper.DeviceHelper
import io.reactivex.disposables.CompositeDisposable
import io.sentry.SentryLevel
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.ApplicationLoader
import org.telegram.messenger.NotificationCenter
import org.telegram.ui.Components.ForegroundDetector
import org.telegram.ui.LaunchActivity

/**
 * Runs at most one rewarded flow session at a time, held in currentSession. Attempts are drawn
 * from handlers keyed by provider and type.
 */
internal class RewardedFlowController(
    private val planner: RewardedAttemptPlanner = RewardedAttemptPlanner(),
    private val strategies: Map<AdPlacement, RewardedPlacementStrategy>,
    private val handlers: MutableMap<RewardedAttemptKey, RewardedAttemptHandler>,
    private val schedulersProvider: SchedulersProvider,
    private val resourceManager: ResourceManager,
    private val integrityKeyManager: IntegrityKeyManager,
    private val onNeedResetSdkInitState: () -> Unit,
    private val rewardedCache: RewardedAdsCache,
    private val freshHandlerFactory: (RewardedAttemptKey) -> RewardedAttemptHandler,
    // Called once the controller has no active session left.
    private val onControllerIdle: () -> Unit,
    private val onShowFinished: (AdPlacement, AdRewardedType, String) -> Unit,
    private val onPreloadFinished: (AdPlacement, AdRewardedType, String) -> Unit,
    private val onPreloadAttemptStarted: (AdPlacement, AdRewardedType) -> Unit,
    private val foregroundListener: ForegroundDetector.Listener,
    private val resumeCallbacks: Application.ActivityLifecycleCallbacks,
    private val passcodeObserver: NotificationCenter.NotificationCenterDelegate,
    private val taggedTimber: TaggedTimber,
) {
    private var activeHandler: RewardedAttemptHandler? = null
    internal var currentSession: RewardedFlowSession? = null
    private var preloadPair: PreloadPair? = null
    private var priceRace: FullscreenPriceRace? = null
    private val subscriptions = CompositeDisposable()
    private val rewardSubscriptions = CompositeDisposable()

    private fun beginAttempts(session: RewardedFlowSession, strategy: RewardedPlacementStrategy) {
        val attempts = planner.buildAttempts(strategy, session.request.adRewardedType, AdsConfigManager.getAdsConfig(), handlers.keys, session.request)
        taggedTimber.d { "beginAttempts() | placement: ${session.request.placement}, attempts: $attempts" }
        session.attempts = attempts
        // Every new plan starts from its first attempt.
        session.currentAttemptIndex = 0
        // An empty plan is tracked as a config error and fails the session at once.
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
        // Price compare takes precedence over the preload pair. Sequential loading is the
        // fallback.
        if (isPriceCompareApplicable(session.request, strategy)) {
            startPriceCompare(session, strategy)
        } else if (isPreloadPairApplicable(session, strategy)) {
            startPreloadPair(session, strategy)
        } else {
            loadNextAttempt(session)
        }
    }

    private fun cancelCurrentFlowInternal(
        reason: String,
        finishLoading: Boolean,
        callCancelCallback: Boolean,
        suppressRefill: Boolean,
    ) {
        // With no active session this is a no-op, so repeated cancels are harmless.
        val session = currentSession ?: return
        taggedTimber.d { "cancelCurrentFlowInternal() | reason: $reason, suppressRefill: $suppressRefill" }
        // The reward submit result is dropped once the session is cleared, so this is reported.
        // Only the part of the reason before ':' is used as a tag.
        if (session.isRewardSubmissionInProgress) {
            SentryHelper.captureIssue(
                issue = rewardIssueType("rewarded_submit_cancelled", session),
                message = "Rewarded flow cancelled while the reward submit was in flight, its result is dropped",
                tags = mapOf(
                    "cancel_reason" to reason.substringBefore(':'),
                    "ad_provider" to (session.currentAttempt?.provider?.rawName ?: ""),
                ),
                level = SentryLevel.WARNING,
            )
        }
        cancelAdLoadWatchdog()
        cancelAdShowWatchdog()
        cancelDeferredShowRunnables()
        trackDeferredOutcome(session, "cancelled")
        cancelDismissTimeoutRunnable(session, "cancel_$reason")
        // Closes the visible interval first, so the view quality tracked below ends at the moment
        // of cancellation.
        session.pauseVisibility(SystemClock.elapsedRealtime())
        cancelViewableImpression(session)
        trackFullscreenViewQuality(session)
        clearCurrentHandler()
        cancelPriceRace()
        cancelPreloadPair()
        clearActivityLifecycleCallbacks(session)
        session.deferredErrorMessages.clear()
        session.isErrorOnResumeScheduled = false
        // A pending fallback error always wins. Otherwise the request's refusal is reported as
        // lost, unless the user was already rewarded or the reason is "loading_cancelled" or
        // "restart_flow".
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
        // PRELOAD_ONLY sessions never reach the placement strategy's finish hook.
        if (session.mode != FlowMode.PRELOAD_ONLY) strategies[session.request.placement]?.onFlowFinished(reason)
        fireOnFinished(session, reason)
        releaseConsumedCacheSlot(session)
        // A refill is only requested for PRELOAD_ONLY sessions, and only when the caller did not
        // suppress it. The type is read here, while the session is still at hand.
        val preloadType = if (!suppressRefill && session.mode == FlowMode.PRELOAD_ONLY) {
            session.request.adRewardedType
        } else {
            null
        }
        val placement = session.request.placement
        // The session is cleared before the subscriptions and the finish callbacks run. A callback
        // that starts a new flow therefore sees an idle controller, and its new subscriptions are
        // not wiped by the clear() calls below.
        currentSession = null
        subscriptions.clear()
        // clear() disposes the subscriptions but keeps both containers usable for the next
        // session.
        rewardSubscriptions.clear()
        if (preloadType != null) {
            onShowFinished(placement, preloadType, "preempted_$reason")
        }
        if (preloadType != null) {
            onPreloadFinished(placement, preloadType, "cancelled_$reason")
        }
        onControllerIdle()
    }

    private fun cancelDismissTimeoutRunnable(session: RewardedFlowSession, reason: String) {
        // Clearing the field after cancelling makes a second call return early.
        val runnable = session.pendingDismissTimeoutRunnable ?: return
        AndroidUtilities.cancelRunOnUIThread(runnable)
        session.pendingDismissTimeoutRunnable = null
        taggedTimber.d { "cancelDismissTimeoutRunnable() | reason: $reason" }
    }

    private fun cancelPriceRace() {
        val race = priceRace ?: return
        // The race is detached before it is cancelled, so a nested call returns early.
        priceRace = null
        val session = currentSession
        val strategy = session?.let { getStrategy(it.request.placement) }
        if (session == null || strategy == null) {
            // Without a session and strategy the loaded ads can't be cached, so release them.
            race.cancel().forEach { it.handler.destroy() }
            return
        }
        taggedTimber.d { "priceCompare | cancelled | placement: ${session.request.placement}" }
        trackPriceCompare(
            strategy = strategy,
            selectedType = null,
            resultCode = "cancelled",
            hasPreloaded = race.hasPreloaded,
            pricesCpm = race.pricesCpm(),
            waitedMs = race.waitedMs,
        )
        // Ads that already loaded stay in the cache rather than being destroyed.
        race.cancel().forEach { keepLoadedInCache(strategy, it, session.request.placement) }
    }

    internal fun consumePendingResumeCallback(session: RewardedFlowSession, reason: String) {
        if (!hasPendingResumeCallback(session)) return
        // Only marks the callback as consumed when one is still pending, so repeated calls do
        // nothing.
        session.isResumeCallbackConsumed = true
        taggedTimber.d { "consumePendingResumeCallback() | reason: $reason" }
    }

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
        // Only the first deferral sets the load time, so later deferrals keep the original moment.
        if (session.loadedAtMs == null) session.loadedAtMs = now
        // The deferral event is tracked once per session, on the first deferral only.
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
        // Only the not-in-foreground blocker needs polling; other blockers rely on the expiry
        // alone.
        if (blocker == RewardedShowBlocker.NOT_FOREGROUND) scheduleForegroundPoll()
    }

    // Never drop an error silently: route it to the waiting error callback,
    // a Bulletin (foreground), or a toast (background).
    private fun dispatchErrorNow(message: String?, session: RewardedFlowSession?) {
        // The request's own error callback takes priority over any UI route.
        val weakCallback = session?.request?.errorCallback
        if (weakCallback != null) {
            taggedTimber.d { "dispatchErrorNow() | route: weak_error_callback | message: $message" }
            weakCallback.invoke(message)
            return
        }
        val visibleActivity = LaunchActivity.instance
        val fragment = LaunchActivity.getSafeLastFragment()
        // A Bulletin needs a resumed activity and a fragment. Otherwise a toast is used, because
        // it can show without either.
        if (visibleActivity != null && LaunchActivity.isResumed && fragment != null) {
            taggedTimber.d { "dispatchErrorNow() | route: bulletin | message: $message" }
            fragment.showForkErrorBulletin(message)
        } else {
            taggedTimber.d { "notifyError() | showLooperToast | $message | stack: ${getStackTrace()}" }
            showLooperToast(message, true)
        }
    }

    private class PreloadPair(
        val loading: MutableList<FullscreenPriceRace.Entry>,
    ) {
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
    }
}
