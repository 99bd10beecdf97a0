package com.dalsaLix.manager.ads.helper.reward.flow

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.SystemClock
import com.dalsaLix.manager.ads.AdRewardedType
import com.dalsaLix.manager.ads.helper.reward.cache.RewardedAdsCache
import com.dalsaLix.manager.ads.helper.reward.handler.RewardedAttemptHandler
import com.dalsaLix.manager.ads.helper.reward.placement.RewardedPlacementStrategy
import com.dalsaLix.manager.ads.helper.reward.planner.RewardedAttemptPlanner
import com.dalsaLix.storage.data.network.interceptor.integrity.IntegrityKeyManager
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.advertisement.AdsProvider
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.debug.SentryHelper
import io.reactivex.disposables.CompositeDisposable
import io.sentry.SentryLevel
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.ApplicationLoader
import org.telegram.messenger.NotificationCenter
import org.telegram.ui.Components.ForegroundDetector
import org.telegram.ui.LaunchActivity

/**
 * Drives at most one rewarded session at a time, held in currentSession. Outcomes reach the owner
 * only through the constructor callbacks.
 */
class RewardedFlowController(
    private val planner: RewardedAttemptPlanner,
    private val strategies: Map<AdPlacement, RewardedPlacementStrategy>,
    private val handlers: Map<AdsProvider, RewardedAttemptHandler>,
    private val schedulersProvider: SchedulersProvider,
    internal val resourceManager: ResourceManager,
    private val integrityKeyManager: IntegrityKeyManager,
    private val onNeedResetSdkInitState: () -> Unit,
    private val rewardedCache: RewardedAdsCache,
    private val freshHandlerFactory: (AdsProvider) -> RewardedAttemptHandler?,
    private val onControllerIdle: () -> Unit,
    private val onShowFinished: (AdPlacement, AdsProvider?, AdFailureReason?) -> Unit,
    private val onPreloadFinished: (AdPlacement, AdsProvider, Boolean) -> Unit,
    private val onPreloadAttemptStarted: (AdPlacement, AdsProvider) -> Unit
) {

        /**
         * A null value means the controller is idle. Every listener and watchdog below returns
         * early when it is null.
         */
        internal var currentSession: RewardedFlowSession? = null
        private var preloadPair: PreloadPair? = null
        private var priceRace: FullscreenPriceRace? = null
        /**
         * Visibility time is paused while the app is in the background and resumed on return. This
         * keeps backgrounded time from counting toward the viewable impression, which is cancelled
         * and then rescheduled.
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

        private val resumeCallbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {
                // Only a resume of LaunchActivity retries a deferred show. Other activities coming
                // to the front are ignored.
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
         * Dismissing the passcode screen is another point where a deferred show may now be
         * possible.
         */
        private val passcodeObserver = NotificationCenter.NotificationCenterDelegate { id, _, _ ->
            if (id == NotificationCenter.passcodeDismissed) {
                scheduleDeferredShow(reason = "passcode_dismissed")
            }
        }

        init {
            ForegroundDetector.getInstance().addListener(foregroundListener)
        }

        internal val taggedTimber: TaggedTimber = TaggedTimber("RewardedFlowControllerAds")
        private val subscriptions: CompositeDisposable = CompositeDisposable()
        private val rewardSubscriptions: CompositeDisposable = CompositeDisposable()

        /**
         * Order matters here: a price race timeout wins over a preload pair timeout, which wins
         * over a single attempt timeout. The early returns make sure only one of them is handled
         * each time this fires.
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
         * Lifecycle callbacks are registered only when the application context is an Application.
         * The notification observer is added on the UI thread.
         */
        init {
            (ApplicationLoader.applicationContext as? Application)?.registerActivityLifecycleCallbacks(resumeCallbacks)
            AndroidUtilities.runOnUIThread {
                NotificationCenter.getGlobalInstance().addObserver(passcodeObserver, NotificationCenter.passcodeDismissed)
            }
        }

        val hasActiveSession: Boolean
            get() = currentSession != null

        /**
         * Preload-only sessions do not count as an active show.
         */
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

            if (!session.isPriceCompared || key.type != AdRewardedType.INTERSTITIAL) {
                return false
            }

            // first() throws if PRICE_COMPARE_KEYS holds no REWARDED key.
            val rewardedKey = PRICE_COMPARE_KEYS.first { it.type == AdRewardedType.REWARDED }

            if (rewardedKey !in strategy.webhookAttemptKeys()) {
                return false
            }

            // Comparing with false also yields false when nothing is cached for this key and
            // placement.
            return rewardedCache.peek(rewardedKey, session.request.placement)?.isInterstitialFill == false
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
                issueType = rewardIssueType("rewarded_interstitial_no_reward_signal", session),
                description = "An interstitial serving a rewarded request closed without a reward signal, the reward is lost",
                tags = rewardIssueTags(session, strategy, key.provider.rawName, key.type) +
                    ("ad_source" to (session.currentAdSource.orEmpty())),
                level = SentryLevel.WARNING
            )
        }

        /**
         * Returns false and reports nothing when the request carries no webhook fallback refusal.
         * A true result means the refusal error has already been passed to notifyError.
         */
        internal fun reportWebhookFallbackFailure(session: RewardedFlowSession, cause: String): Boolean {
            val webhookFallbackRefusal = session.request.webhookFallbackRefusal ?: return false

            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.e("${taggedTimber.tagPrefix} webhookFallback | failed | cause: $cause, placement: ${session.request.placement}")
            }

            SentryHelper.captureIssue(
                issueType = rewardIssueType("rewarded_webhook_fallback_failed", session),
                description = "The rewarded meant to pay for an interstitial refused on integrity could not be shown, the reward is lost",
                tags = mapOf("cause" to cause),
                level = SentryLevel.WARNING
            )
            notifyError(webhookFallbackRefusal, session)
            return true
        }

        /**
         * Unlike reportWebhookFallbackFailure, this always reports. It dispatches the given error
         * right away instead of the request's stored refusal.
         */
        private fun reportWebhookFallbackLost(session: RewardedFlowSession, error: String, cause: String) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.e("${taggedTimber.tagPrefix} webhookFallback | lost | cause: $cause, placement: ${session.request.placement}")
            }

            SentryHelper.captureIssue(
                issueType = rewardIssueType("rewarded_webhook_fallback_failed", session),
                description = "The rewarded meant to pay for an interstitial refused on integrity never started, the reward is lost",
                tags = mapOf("cause" to cause),
                level = SentryLevel.WARNING
            )
            dispatchErrorNow(error, session)
        }

        fun cancelCurrentFlow(
            reason: String = "cancel_current_flow",
            silent: Boolean = false,
            releaseHandlers: Boolean = false
        ) {
            cancelCurrentFlowInternal(reason, silent = silent, releaseHandlers = releaseHandlers)
        }

        /**
         * This is a no-op unless a normal-mode session for the same placement exists and its show
         * has not started. Once the show starts, the session is left to finish.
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

        /**
         * Gives a type only for a preload-only session on this placement. A show session on the
         * same placement yields null.
         */
        fun activePreloadType(placement: AdPlacement): AdRewardedType? =
            currentSession
                ?.takeIf { it.mode == FlowMode.PRELOAD_ONLY && it.request.placement == placement }
                ?.request
                ?.adRewardedType

        /**
         * Goes through the same cancel path as other cancels, using its own reason string.
         */
        fun onDestroy(releaseHandlers: Boolean) {
            cancelCurrentFlowInternal("controller_destroy", releaseHandlers = releaseHandlers)
        }

        /**
         * Holds the providers being loaded together, and hasLoaded records whether one of them has
         * finished loading.
         */
        private class PreloadPair(val loading: List<AdsProvider>) {
            var hasLoaded: Boolean = false
        }

}
