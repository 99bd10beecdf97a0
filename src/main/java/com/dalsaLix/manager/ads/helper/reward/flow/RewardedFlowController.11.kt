package com.dalsaLix.manager.ads.helper.reward.flow

import android.os.SystemClock
import com.dalsaLix.manager.ads.AdErrorClassifier
import com.dalsaLix.manager.ads.AdsImpressionCounters
import com.dalsaLix.manager.ads.NetHealthAdsRegistry
import com.dalsaLix.manager.ads.adFormat
import com.dalsaLix.manager.ads.config.AdsConfigManager
import com.dalsaLix.manager.ads.helper.reward.handler.RewardedAttemptHandler
import com.dalsaLix.manager.ads.helper.reward.placement.RewardedPlacementStrategy
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.network.handlers.impl.ApiErrorHandler
import com.dalsaLix.storage.data.network.model.error.ErrorModel
import com.dalsaLix.storage.data.network.model.error.analyticsName
import com.dalsaLix.storage.data.network.model.error.firebase.ErrorStatus
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.model.advertisement.AdErrorClass
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.utils.debug.SentryHelper
import com.dalsaLix.utils.extentions.common.isNetworkIssue
import com.dalsaLix.utils.helper.DeviceHelper
import io.sentry.SentryLevel
import java.lang.ref.WeakReference
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.ApplicationLoader
import org.telegram.ui.LaunchActivity

class RewardedFlowController(
    private val strategies: Map<AdPlacement, RewardedPlacementStrategy>,
    private val deferredShowRunnable: Runnable,
    private val deferredShowExpiryRunnable: Runnable,
) {
    /**
     * startedAt defaults to the moment the member is created.
     */
    private class PreloadPairMember(
        val key: RewardedAttemptKey,
        val handler: RewardedAttemptHandler,
        val startedAt: Long = now(),
    )

    private var activeHandler: RewardedAttemptHandler? = null
    private var currentSession: RewardedFlowSession? = null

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
        // A warm, cache-served handler is kept for reuse while any other handler is cancelled.
        // activeHandler is cleared either way.
        activeHandler?.let { handler ->
            if (currentSession?.isCurrentAttemptWarm() == true) {
                // Keep a cache-served handler warm for reuse, only detach its swap listener.
                handler.setSwapListener(null)
            } else {
                handler.cancel()
            }
        }
        activeHandler = null
    }

    private fun clearActivityLifecycleCallbacks(session: RewardedFlowSession, keepErrorResume: Boolean = false) {
        // The activity is resolved first because unregistering goes through its application.
        // Resolving also re-stores the weak reference, which is cleared again at the end.
        val activity = resolveTargetActivity(session)
        session.activityLifecycleCallbacks?.let { callbacks ->
            activity?.application?.unregisterActivityLifecycleCallbacks(callbacks)
        }
        session.activityLifecycleCallbacks = null
        // Error-resume callbacks survive only when keepErrorResume is true and an error-on-resume
        // is already scheduled; otherwise they are unregistered and the scheduled flag is reset.
        if (!keepErrorResume || !session.isErrorOnResumeScheduled) {
            session.errorResumeLifecycleCallbacks?.let { callbacks ->
                activity?.application?.unregisterActivityLifecycleCallbacks(callbacks)
            }
            session.errorResumeLifecycleCallbacks = null
            session.isErrorOnResumeScheduled = false
        }
        session.targetActivity = null
    }

    private fun resolveTargetActivity(session: RewardedFlowSession): LaunchActivity? {
        // A stored activity that is finishing or destroyed is skipped in favour of
        // LaunchActivity.instance. The result is kept only as a WeakReference, so the session
        // never holds the activity alive.
        val fallbackActivity = session.targetActivity?.get()
            ?.takeUnless { it.isFinishing || it.isDestroyed }
            ?: LaunchActivity.instance

        return fallbackActivity?.also { session.targetActivity = WeakReference(it) }
    }

    private fun getStrategy(placement: AdPlacement): RewardedPlacementStrategy? =
        strategies[placement]

    private fun ensureImpressionCounters(
        session: RewardedFlowSession,
        key: RewardedAttemptKey,
        handler: RewardedAttemptHandler,
    ) {
        // Counters are assigned once per session, so the first handler's creativeId is the one
        // recorded.
        if (session.impressionCounters != null) return
        session.impressionCounters =
            AdsImpressionCounters.next(adFormat(key.type), handler.creativeId)
    }

    private fun trackFullscreenViewQuality(
        session: RewardedFlowSession,
        key: RewardedAttemptKey? = session.currentAttempt,
        handler: RewardedAttemptHandler? = activeHandler,
    ) {
        // Nothing is reported if the ad was never shown and no visible time has built up.
        // isViewQualityReported limits the report to once per session.
        if (session.adShownAtMs == null && session.visibleMsAccumulated == 0L) return
        if (session.isViewQualityReported || key == null) return

        val nowElapsedMs = SystemClock.elapsedRealtime()
        trackFullscreenViewableImpression(session, key, handler, nowElapsedMs)
        session.isViewQualityReported = true

        val viewedMs = session.visibleMs(nowElapsedMs)
        val config = AdsConfigManager.adsConfig
        // A session-level minimum overrides the configured one.
        val minMs = session.viewableMinMs ?: config.viewableMinMs
        AnalyticsManager.trackEvent(
            AnalyticsEvent.AdViewQuality(
                placement = session.request.placement,
                provider = key.provider.rawName,
                adFormat = adFormat(key.type),
                adSource = session.currentAdSource ?: handler?.adSource,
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
        // Cancelling first keeps at most one pending viewable check per session.
        cancelViewableImpression(session)
        if (session.adShownAtMs == null) return
        val delayMs = session.msUntilViewable(SystemClock.elapsedRealtime()) ?: return

        val runnable = Runnable {
            // The reference is dropped before any work, so a later cancel never targets a runnable
            // that has already run.
            session.viewableImpressionRunnable = null
            // A runnable left over from an earlier session does nothing once another session is
            // current.
            if (currentSession !== session) return@Runnable
            val remaining = session.msUntilViewable(SystemClock.elapsedRealtime())
            // Only exactly 0 ms remaining fires the impression. A positive value posts another
            // check. A null value ends the chain, because the reschedule returns without posting.
            if (remaining == null || remaining != 0L) {
                scheduleViewableImpression(session)
                return@Runnable
            }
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
     * Unlike trackLoadError, this does not mark the provider's network health. It always reports
     * no connection with the NETWORK class.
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

    private fun isUnpaidFill(
        session: RewardedFlowSession,
        strategy: RewardedPlacementStrategy,
        handler: RewardedAttemptHandler,
    ): Boolean = handler.isInterstitialFill && strategy.isWebhookOnlyMode(session.request)

    // Reports a show() call that got neither onShown nor onShowFailed.
    private fun reportShowCallbackTimeout(session: RewardedFlowSession) {
        // This holds the attempt key, not just the provider; the flow stops silently if there is
        // no attempt or no strategy.
        val provider = session.currentAttempt ?: return
        val strategy = getStrategy(session.request.placement) ?: return
        AnalyticsManager.trackEvent(
            AnalyticsEvent.ThirdsPartAdsRenderError(
                placement = strategy.adPlacement,
                errorSummary = "show_callback_timeout",
                provider = provider.provider.rawName,
                adSource = session.currentAdSource ?: activeHandler?.adSource,
            )
        )
        SentryHelper.captureIssue(
            type = rewardIssueType("rewarded_show_callback_timeout", session),
            text = "Rewarded show() got neither onShown nor onShowFailed, flow cancelled",
            additionalData = mapOf(
                "ad_provider" to provider.provider.rawName,
                "ad_type" to provider.type.name,
                "from_cache" to session.isCurrentAttemptWarm().toString(),
            ),
            sentryLevel = SentryLevel.WARNING,
        )
    }

    // Reports a failed rewarded precheck to Sentry; network issues and unauthorized
    // errors are skipped.
    private fun reportPrecheckFailure(session: RewardedFlowSession, error: ErrorModel?) {
        if (error == null) return
        if (error.isNetworkIssue()) return
        // The status is compared against both UNAUTHORIZED enums, since either kind can appear
        // here.
        if (error.status == ErrorStatus.UNAUTHORIZED ||
            error.status == ApiErrorHandler.ErrorStatus.UNAUTHORIZED) return

        SentryHelper.captureIssue(
            type = rewardIssueType("rewarded_precheck_failed", session),
            text = "Rewarded precheck failed, the user could not start the ad",
            additionalData = mapOf("error_status" to error.status.analyticsName()),
            throwable = error.originThrowable,
            sentryLevel = SentryLevel.WARNING,
        )
    }

    private class PreloadPair(val loading: List<PreloadPairMember>) {
        var hasLoaded = false
    }

    private companion object {
        const val MAX_VISIBLE_PERCENT = 100
    }
}
