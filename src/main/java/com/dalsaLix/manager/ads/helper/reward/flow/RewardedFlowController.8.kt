package com.dalsaLix.manager.ads.helper.reward.flow

import com.dalsaLix.manager.ads.AdRewardedType
import com.dalsaLix.manager.ads.NetHealthAdsRegistry
import com.dalsaLix.manager.ads.adFormat
import com.dalsaLix.manager.ads.cas.CasSoundPolicy
import com.dalsaLix.manager.ads.config.AdsConfigManager
import com.dalsaLix.manager.ads.helper.reward.cache.RewardedAdsCache
import com.dalsaLix.manager.ads.helper.reward.handler.MainThreadRewardedAttemptListener
import com.dalsaLix.manager.ads.helper.reward.handler.RewardedAttemptHandler
import com.dalsaLix.manager.ads.helper.reward.handler.RewardedAttemptListener
import com.dalsaLix.manager.ads.helper.reward.placement.RewardedPlacementStrategy
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.model.advertisement.AdErrorClass
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.advertisement.AdsProvider
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.utils.helper.DeviceHelper
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.ApplicationLoader

/**
 * State is swapped by replacing object references, and callbacks compare them by identity (===),
 * so events from a replaced session, race or pair are dropped.
 */
internal class RewardedFlowController(
    private val handlers: Map<RewardedAttemptKey, RewardedAttemptHandler>,
    private val onNeedResetSdkInitState: () -> Unit,
    private val rewardedCache: RewardedAdsCache,
    private val onPreloadAttemptStarted: (placement: AdPlacement, type: AdRewardedType) -> Unit
) {

    private var activeHandler: RewardedAttemptHandler? = null
    internal var currentSession: RewardedFlowSession? = null
    private var preloadPair: PreloadPair? = null
    private var priceRace: FullscreenPriceRace? = null

    private class PreloadPairMember(
        val key: RewardedAttemptKey,
        val handler: RewardedAttemptHandler,
        val startedAt: Long = now(),
    )

    /**
     * loading holds only members still in flight, and hasLoaded becomes true once any member
     * loads. The pair succeeds if at least one member loads.
     */
    private class PreloadPair(val loading: MutableList<PreloadPairMember>) {
        var hasLoaded: Boolean = false
    }

    // Starts loading the scheduled attempt if the flow is still on that attempt.
    private fun onNextAttemptReady(
        session: RewardedFlowSession,
        attemptIndex: Int,
        handler: RewardedAttemptHandler,
        strategy: RewardedPlacementStrategy,
        key: RewardedAttemptKey,
    ) {
        // A scheduled attempt can fire after the session was replaced or moved to another attempt.
        // Loading it then would start an ad nobody is waiting for.
        if (currentSession !== session || session.currentAttemptIndex != attemptIndex) return
        val activity = resolveTargetActivity(session)
        // A missing activity counts as a load failure, so the flow moves on instead of stalling.
        if (activity == null) {
            onAttemptLoadFailed(session)
            return
        }
        // The preload-start callback fires at most once per session, and not at all when the
        // request has no rewarded type.
        if (session.mode == FlowMode.PRELOAD_ONLY && !session.preloadAttemptStartedNotified) {
            session.preloadAttemptStartedNotified = true
            session.request.adRewardedType?.let { type ->
                onPreloadAttemptStarted(session.request.placement, type)
            }
        }
        CasSoundPolicy.onFullscreenFlowStarted()
        // In webhook-only mode the handler may not fill with an interstitial.
        handler.interstitialFillAllowed = !strategy.isWebhookOnlyMode(session.request)
        handler.load(activity, createAttemptListener(session, strategy, key, handler))
    }

    private fun notifyLiveLoadStarted(session: RewardedFlowSession, type: AdRewardedType?) {
        // onLoadingStarted fires once per session, and only in NORMAL mode.
        if (session.mode == FlowMode.NORMAL && !session.liveLoadStartedNotified) {
            session.liveLoadStartedNotified = true
            session.request.loadingCallbacks?.onLoadingStarted?.invoke()
        }
        if (session.mode == FlowMode.NORMAL && session.request.shouldShowLoading &&
            type == AdRewardedType.REWARDED && !session.loadingDialogShown
        ) {
            // The flag is set only after an activity is found, so a later call can still show the
            // dialog. Cancelling it resets SDK init state and ends the whole flow.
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

    private fun isPriceCompareApplicable(
        request: RewardedFlowRequest,
        strategy: RewardedPlacementStrategy
    ): Boolean = FullscreenPriceRace.appliesTo(
        isEnabled = AdsConfigManager.adsConfig.isFullscreenPriceCompareEnabled,
        mode = request.mode,
        targetType = request.adRewardedType,
        webhookOnly = strategy.isWebhookOnlyMode(request),
        failFastIfNoCache = request.failFastIfNoCache,
        hasBothAttempts = hasBothPriceCompareAttempts(strategy),
    )

    private fun isPreloadPairApplicable(
        session: RewardedFlowSession,
        strategy: RewardedPlacementStrategy
    ): Boolean = FullscreenPriceRace.preloadsBoth(
        isEnabled = AdsConfigManager.adsConfig.isFullscreenPriceCompareEnabled,
        mode = session.mode,
        targetType = session.request.adRewardedType,
        isMiniApp = session.request.placement == AdPlacement.MINI_APP,
        webhookOnly = strategy.isWebhookOnlyMode(session.request),
        hasBothAttempts = hasBothPriceCompareAttempts(strategy),
    )

    /**
     * Both conditions must hold: CAS is among the filtered providers, and a handler exists for
     * every price-compare key.
     */
    private fun hasBothPriceCompareAttempts(strategy: RewardedPlacementStrategy): Boolean =
        strategy.filterProviders(AdsConfigManager.adsConfig.rewardedAdsProviders)
            .contains(AdsProvider.AdsProviderCas) && handlers.keys.containsAll(PRICE_COMPARE_KEYS)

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

    private fun createPriceRaceListener(
        session: RewardedFlowSession,
        strategy: RewardedPlacementStrategy,
        race: FullscreenPriceRace,
        entry: FullscreenPriceRace.Entry,
    ): RewardedAttemptListener = MainThreadRewardedAttemptListener(listener = object : RewardedAttemptListener {
        // A late event from an earlier race or session must not feed the current one.
        private fun isCurrent(): Boolean =
            currentSession === session && priceRace === race

        // This is null when the entry has no start time, so the latency is reported as unknown.
        private fun elapsedMs(): Long? =
            entry.startedAt?.let { now() - it }

        override fun onLoaded() {
            if (!isCurrent()) return
            // The duration is stored before race.onLoaded, so the race can read it.
            entry.loadDurationMs = elapsedMs()
            NetHealthAdsRegistry.markLoadSuccess(entry.key.provider)
            AnalyticsManager.trackEvent(
                AnalyticsEvent.ThirdsPartAdsLoaded(
                    adPlacement = strategy.adPlacement,
                    provider = entry.key.provider.rawName,
                    isActiveVPN = DeviceHelper.isVpnActive(),
                    internetEnabled = ApplicationLoader.isNetworkOnline(),
                    latencyMs = entry.loadDurationMs,
                    adSource = entry.handler.adSource,
                    adType = adFormat(entry.key.type)
                )
            )
            race.onLoaded(entry)
        }

        override fun onLoadFailed(errorCode: Int?, reason: String?) {
            if (!isCurrent()) return
            trackLoadError(
                strategy = strategy,
                key = entry.key,
                errorCode = errorCode,
                reason = reason,
                latencyMs = elapsedMs()
            )
            race.onFailed(entry)
        }

        override fun onSdkInitFailed(reason: String?) {
            if (!isCurrent()) return
            trackLoadError(
                strategy = strategy,
                key = entry.key,
                errorCode = null,
                reason = reason,
                latencyMs = elapsedMs(),
                errorSubtype = "sdk_init_failed",
                errorClass = AdErrorClass.CONFIG,
            )
            race.onFailed(entry)
        }

        // Гонке нужны только события загрузки.
        override fun onShown() = Unit

        override fun onViewed(reason: String?) = Unit

        override fun onClicked() = Unit

        override fun onDismissed() = Unit

        override fun onRewardSignal() = Unit

        override fun onShowFailed(errorCode: Int?, reason: String?) = Unit
    })

    private fun preloadPairLabel(it: PreloadPairMember) = it.key.type.name

    private fun createPreloadPairListener(
        session: RewardedFlowSession,
        strategy: RewardedPlacementStrategy,
        pair: PreloadPair,
        member: PreloadPairMember,
    ): RewardedAttemptListener = MainThreadRewardedAttemptListener(listener = object : RewardedAttemptListener {
        // A member stops counting once it is removed from loading, or once the pair was cancelled
        // or taken over (preloadPair no longer points to it).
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
                    adSource = member.handler.adSource,
                    adType = adFormat(member.key.type)
                )
            )
            // The member is removed before settling, so an empty list means every member has
            // finished.
            pair.loading.remove(member)
            pair.hasLoaded = true
            // The loaded handler goes to the cache, so it is not destroyed here, unlike a failed
            // member.
            member.handler.swapListener = null
            rewardedCache.markLoaded(
                key = member.key,
                handler = member.handler,
                scope = warmScopeFor(strategy, member.key, session.request.placement),
                placement = session.request.placement,
            )
            onPreloadPairMemberSettled(session, pair)
        }

        override fun onLoadFailed(errorCode: Int?, reason: String?) {
            if (!isCurrent()) return
            trackLoadError(
                strategy = strategy,
                key = member.key,
                errorCode = errorCode,
                reason = reason,
                latencyMs = elapsedMs()
            )
            onPreloadPairMemberFailed(session, pair, member)
        }

        override fun onSdkInitFailed(reason: String?) {
            if (!isCurrent()) return
            trackLoadError(
                strategy = strategy,
                key = member.key,
                errorCode = null,
                reason = reason,
                latencyMs = elapsedMs(),
                errorSubtype = "sdk_init_failed",
                errorClass = AdErrorClass.CONFIG,
            )
            onPreloadPairMemberFailed(session, pair, member)
        }

        // Парному прогреву нужны только события загрузки.
        override fun onShown() = Unit

        override fun onViewed(reason: String?) = Unit

        override fun onClicked() = Unit

        override fun onDismissed() = Unit

        override fun onRewardSignal() = Unit

        override fun onShowFailed(errorCode: Int?, reason: String?) = Unit
    })

    private fun onPreloadPairMemberFailed(
        session: RewardedFlowSession,
        pair: PreloadPair,
        member: PreloadPairMember,
    ) {
        // A failed member is destroyed. Only loaded handlers reach the cache.
        pair.loading.remove(member)
        member.handler.destroy()
        onPreloadPairMemberSettled(session, pair)
    }

    private fun onPreloadPairMemberSettled(
        session: RewardedFlowSession,
        pair: PreloadPair,
    ) {
        // The pair finishes only when every member has succeeded or failed. For example, with one
        // loaded and one failed the flow ends as "preloaded".
        if (pair.loading.isNotEmpty()) return
        // Cleared before finishing, so any later member events fail isCurrent.
        preloadPair = null
        finishPreloadPair(session, pair)
    }

    private fun finishPreloadPair(
        session: RewardedFlowSession,
        pair: PreloadPair,
    ) {
        // If no member loaded, the pair counts as a full attempt failure.
        if (pair.hasLoaded) {
            finishFlow(session, "preloaded")
        } else {
            onAllAttemptsFailed(session)
        }
    }

    private fun cancelPreloadPair() {
        // Cleared before cancelling handlers, so their callbacks are already stale.
        val pair = preloadPair ?: return
        preloadPair = null
        pair.loading.forEach { member ->
            member.handler.cancel()
        }
        pair.loading.clear()
    }

    // Передаёт уже идущие загрузки прогрева в гонку цен.
    private fun takeOverPreloadLoads(session: RewardedFlowSession): List<FullscreenPriceRace.Entry> {
        // In-flight pair loads become race entries and keep their original start times. Clearing
        // preloadPair silences the pair listeners, so each handler reports to one owner only.
        preloadPair?.let { pair ->
            preloadPair = null
            return pair.loading.map { member ->
                FullscreenPriceRace.Entry(member.key, member.handler, FullscreenPriceRace.Origin.PRELOAD, member.startedAt)
            }
        }
        val key = session.currentAttempt
        val handler = activeHandler
        // Without a pair, only the active handler is handed over, and only if its key is a
        // price-compare key. Clearing activeHandler passes ownership to the race. The result is
        // empty otherwise.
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
        // A placement is returned only for CAS keys, and only when the strategy reserves warmed
        // ads. Otherwise the ad is cached without a scope.
        strategy.shouldReserveWarmedAd() && key.provider == AdsProvider.AdsProviderCas
    }

}
