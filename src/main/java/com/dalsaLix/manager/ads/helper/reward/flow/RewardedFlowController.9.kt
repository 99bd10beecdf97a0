package com.dalsaLix.manager.ads.helper.reward.flow

import android.os.SystemClock
import com.dalsaLix.manager.ads.AdErrorClassifier
import com.dalsaLix.manager.ads.AdRevenueInfo
import com.dalsaLix.manager.ads.AdRevenueReporter
import com.dalsaLix.manager.ads.AdRewardedType
import com.dalsaLix.manager.ads.NetHealthAdsRegistry
import com.dalsaLix.manager.ads.adFormat
import com.dalsaLix.manager.ads.appopen.AppOpenAdManager
import com.dalsaLix.manager.ads.cas.CasSoundPolicy
import com.dalsaLix.manager.ads.config.AdsConfigManager
import com.dalsaLix.manager.ads.helper.reward.cache.RewardedAdsCache
import com.dalsaLix.manager.ads.helper.reward.handler.MainThreadRewardedAttemptListener
import com.dalsaLix.manager.ads.helper.reward.handler.RewardedAttemptHandler
import com.dalsaLix.manager.ads.helper.reward.handler.RewardedAttemptListener
import com.dalsaLix.manager.ads.helper.reward.placement.RewardedPlacementStrategy
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.domain.model.advertisement.AdErrorClass
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.advertisement.AdsProvider
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.helper.DeviceHelper
import org.telegram.messenger.ApplicationLoader

/**
 * Drives one rewarded flow at a time through currentSession. Listener callbacks from any session
 * that is no longer current are ignored.
 */
internal class RewardedFlowController(
    private val onNeedResetSdkInitState: () -> Unit,
    private val rewardedCache: RewardedAdsCache,
    val taggedTimber: TaggedTimber
) {
    /**
     * The handler currently owned by this flow. It is set to null when a preloaded handler is
     * handed to the cache.
     */
    private var activeHandler: RewardedAttemptHandler? = null

    var currentSession: RewardedFlowSession? = null
        private set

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
                    // Reported as a NO_FILL load error and then handled like any other failed
                    // attempt, so the flow can move on.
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
                // The load watchdog is cancelled only after the unpaid-fill check, so an unpaid
                // fill reaches onAttemptLoadFailed with the watchdog still armed.
                cancelAdLoadWatchdog()
                NetHealthAdsRegistry.markLoadSuccess(attempt.provider)
                AnalyticsManager.trackEvent(
                    AnalyticsEvent.ThirdsPartAdsLoaded(
                        adPlacement = strategy.adPlacement,
                        nameAdKey = attempt.provider.rawName,
                        isVpn = DeviceHelper.isVpnActive(),
                        hasInternet = ApplicationLoader.isNetworkOnline(),
                        requestTime = session.attemptDurationMs()?.also { session.currentAttemptLoadDurationMs = it },
                        adSource = handler.adSource,
                        adFormat = adFormat(attempt.type),
                    ),
                )
                // weak mode: только кэшируем, без показа
                if (session.mode == FlowMode.PRELOAD_ONLY) {
                    rewardedCache.markLoaded(
                        attempt,
                        handler,
                        warmScopeFor(strategy, attempt, session.request.placement),
                        session.request.placement,
                    )
                    // The handler now belongs to the cache. Detaching the swap listener and
                    // dropping activeHandler keeps finishFlow from treating it as this flow's
                    // handler.
                    handler.setSwapListener(null)
                    activeHandler = null
                    finishFlow(session, "preloaded")
                    return
                }
                proceedToShow(session, strategy, attempt, handler)
            }

            override fun onClicked() {
                if (currentSession != session) return
                // The app-open manager is told about every click, but analytics only gets the
                // clicks that markClicked reports as tracked.
                AppOpenAdManager.onExternalAdClicked()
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
                // Logged before the stale-session check, so rewards reaching an old session still
                // show up in logs.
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
                // Read before cancelling, so that a reward arriving while the dismiss timeout was
                // still pending is recorded as a late reward before being submitted.
                val timeoutWasPending = session.pendingDismissTimeoutRunnable != null
                cancelDismissTimeoutRunnable(session, "reward_signal_arrived")
                if (timeoutWasPending) {
                    if (StorageGateway.isLogsEnabled) {
                        taggedTimber.timber.d("${taggedTimber.tagPrefix} onRewardSignal() | late_reward_recovered | attempt: $attempt")
                    }
                    // Фиксируем факт recovery
                    val lateAdSource = session.currentAdSource ?: handler.adSource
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
                session.adVisible = false
                // The app was not in foreground before the ad started: defer the show
                // while retries remain, otherwise report that they are exhausted.
                if (AdErrorClassifier.isAppNotForeground(attempt.provider, errorCode)
                    && !session.adShowingNotified
                    && !session.isUserRewardedCalled
                ) {
                    // Deferral is only attempted before the first render and before any reward. A
                    // show failure after either one always goes through the normal failure path
                    // below.
                    if (session.tryDeferAfterNotForeground(3)) {
                        // Еще есть попытки → откладываем показ.
                        deferShow(
                            session, strategy, attempt, handler,
                            RewardedShowBlocker.NOT_FOREGROUND,
                        )
                        return
                    }
                    // There is no return after this report, so exhausted retries still finish the
                    // flow as an ordinary show failure.
                    reportNotForegroundRetriesExhausted(session, attempt, handler)
                }
                CasSoundPolicy.onFullscreenFlowFinished()
                if (StorageGateway.isLogsEnabled) {
                    taggedTimber.timber.e("${taggedTimber.tagPrefix} onShowFailed() | reward_submission_not_possible | attempt: $attempt, placement: ${session.request.placement}, errorCode: $errorCode, message: $message")
                }
                trackDeferredOutcome(session, "show_failed")
                cancelAdLoadWatchdog()
                hideLoading(session)
                // Any show failure that reaches this point requests an SDK init-state reset,
                // whatever the error code.
                onNeedResetSdkInitState()
                val showFailSource = session.currentAdSource ?: handler.adSource
                AnalyticsManager.trackEvent(
                    AnalyticsEvent.ThirdsPartAdsRenderError(
                        adPlacement = strategy.adPlacement,
                        errorCode = message,
                        nameAdKey = attempt.provider.rawName,
                        adSource = showFailSource,
                    ),
                )
                // The handler is cleared before the warning and finishFlow, so neither of them
                // sees the failed handler.
                clearCurrentHandler()
                // Провальный показ — показываем «реклама не показалась».
                showWarningWithAdsNoShowing(session)
                finishFlow(session, "show_failed")
            }

            override fun onLoadFailed(errorCode: Int?, message: String?) {
                if (currentSession != session) return
                // A held show can no longer be used: drop it instead of counting a load failure.
                if (session.isShowDeferred) {
                    // The held show is dropped with reason "expired", and no load error is tracked
                    // for it.
                    dropHeldShow(session, "expired")
                    return
                }
                trackLoadError(strategy, attempt, errorCode, message, session.attemptDurationMs())
                onAttemptLoadFailed(session)
            }

            override fun onSdkInitFailed(message: String?) {
                if (currentSession != session) return
                // SDK init failures are classed as CONFIG errors but otherwise follow the same
                // path as load failures.
                trackLoadError(
                    strategy, attempt, null, message, session.attemptDurationMs(),
                    "sdk_init_failed", AdErrorClass.CONFIG,
                )
                onAttemptLoadFailed(session)
            }

            override fun onShown() {
                if (currentSession != session) return
                cancelAdShowWatchdog()
                trackDeferredOutcome(session, "shown")
                session.adVisible = true
                // The elvis keeps the first show time if onShown fires more than once.
                session.adShownAtMs = session.adShownAtMs ?: SystemClock.elapsedRealtime()
                // resumeVisibility начинает накапливать время видимости; порог viewableMin
                // фиксируется из конфига при первом показе.
                session.resumeVisibility(SystemClock.elapsedRealtime())
                // The threshold is fixed at the first show, so a config change during the session
                // does not move it.
                session.viewableMinMs = session.viewableMinMs ?: AdsConfigManager.adsConfig.viewableMinMs
                scheduleViewableImpression(session)
                hideLoading(session)
                // Render is tracked only once per session.
                if (!session.adShowingNotified) {
                    session.adShowingNotified = true
                    val renderSource = session.currentAdSource ?: handler.adSource
                    AnalyticsManager.trackEvent(
                        AnalyticsEvent.ThirdsPartAdsRender(
                            adPlacement = strategy.adPlacement,
                            nameAdKey = attempt.provider.rawName,
                            adSource = renderSource,
                        ),
                    )
                    // The callback receives whether the current attempt was warm, and it fires
                    // only on the first render.
                    session.request.loadingCallbacks?.onAdShowing?.invoke(session.isCurrentAttemptWarm)
                }
            }

            override fun onViewed(source: String?) {
                if (currentSession != session) return
                // A null source keeps the previously known source instead of clearing it.
                session.currentAdSource = source ?: session.currentAdSource
                // All impression side effects are gated on markViewed's result, so repeated
                // onViewed callbacks do not count twice.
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
                // Dismissal marks the ad as not visible and dismissed before any reward handling
                // is decided below.
                cancelAdShowWatchdog()
                session.adVisible = false
                session.adDismissed = true
                CasSoundPolicy.onFullscreenFlowFinished()
                // Закрываем окно видимости — время, накопленное до dismiss.
                session.pauseVisibility(SystemClock.elapsedRealtime())
                cancelViewableImpression(session)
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
                    // The flow is left open here; it is finished later by either the timeout or a
                    // reward signal, not by this dismiss.
                    return
                }
                finishOnDismissed(session, strategy, attempt)
            }

            override fun onRevenuePaid(revenue: AdRevenueInfo) {
                if (currentSession != session) return
                // Unlike onViewed, the revenue source is only a fallback and never overwrites a
                // source already set.
                session.currentAdSource = session.currentAdSource ?: revenue.adSource
                // Weak mode: только кешируется, не должен засвечивать impressionCount.
                if (session.mode != FlowMode.PRELOAD_ONLY) {
                    ensureImpressionCounters(session, attempt, handler)
                    AdRevenueReporter.report(
                        placement = strategy.adPlacement,
                        adKey = attempt.provider.rawName,
                        adFormat = adFormat(attempt.type),
                        revenue = revenue,
                        impressionCounters = session.impressionCounters,
                        loadDurationMs = session.currentAttemptLoadDurationMs,
                    )
                }
                // Runs in every mode, including PRELOAD_ONLY, where the revenue report above is
                // skipped.
                session.request.loadingCallbacks?.onRevenuePaid?.invoke(revenue)
            }
        })
    }

    /**
     * For example, base "reward_missing" with DAILY_CHECK_IN gives "reward_missing_daily_checkin".
     * Placements without a mapping use their lowercased enum name.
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
}
