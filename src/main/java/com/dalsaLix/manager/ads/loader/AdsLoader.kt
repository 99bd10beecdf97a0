/*
 * Loads native ads per placement by walking a provider waterfall and files successful fills into
 * the shared cache. loadAd checks limits, free slots and in-flight state, creates a
 * WaterfallAttemptState keyed by placement, and passes it to loadForProvider. That step then
 * fetches an own ad through Rx, starts a per-placement CAS loader, or hands CAS to the shared pool
 * warmer and parks Backfill until the pool fills. Every provider callback ends in
 * onProviderSuccess, which drops the attempt, or onProviderError, which tries the next provider,
 * and attempt tokens make callbacks from removed or replaced attempts no-ops.
 * setAdLoadingState(false) is the single place that tears down a placement's start time, watchdog
 * and pool wait. Alongside this, a reserve of own ads is refilled one fetch at a time and promoted
 * into cache slots on demand.
 */
package com.dalsaLix.manager.ads.loader

import android.content.Context
import android.os.SystemClock
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.nativead.CASNativeLoader
import com.velvovik.sdk.nativead.NativeAdContent
import com.velvovik.sdk.nativead.NativeAdContentCallback
import com.cleversolutions.ads.AdError
import com.dalsaLix.feature.advertisement.data.AdHolder
import com.dalsaLix.fork.extensions.notificationCenter
import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.manager.ads.AdChannelInfoResolver
import com.dalsaLix.manager.ads.AdErrorClassifier
import com.dalsaLix.manager.ads.AdsCache
import com.dalsaLix.manager.ads.AdsFunnelTracker
import com.dalsaLix.manager.ads.AdsManager
import com.dalsaLix.manager.ads.AdsPlacementVisibility
import com.dalsaLix.manager.ads.NetHealthAdsRegistry
import com.dalsaLix.manager.ads.appopen.AppOpenAdManager
import com.dalsaLix.manager.ads.cas.CasAdsManager
import com.dalsaLix.manager.ads.cas.CasInitSource
import com.dalsaLix.manager.ads.cas.MaticooCampaign
import com.dalsaLix.manager.ads.config.AdsConfig
import com.dalsaLix.manager.ads.config.AdsConfigManager
import com.dalsaLix.manager.ads.own.OwnAdTrackingIssues
import com.dalsaLix.manager.ads.own.OwnAdsPool
import com.dalsaLix.manager.ads.own.placementOrNull
import com.dalsaLix.manager.ads.own.toAdHolder
import com.dalsaLix.manager.ads.waterfall.AdsProviderWaterfall
import com.dalsaLix.manager.ads.waterfall.WaterfallAttemptState
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.network.model.error.ErrorModel
import com.dalsaLix.storage.data.network.model.error.analyticsName
import com.dalsaLix.storage.data.utils.extentions.autoDispose
import com.dalsaLix.storage.data.utils.extentions.isSafeSecondsAgo
import com.dalsaLix.storage.data.utils.extentions.isToday
import com.dalsaLix.storage.data.utils.extentions.isZero
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.data.utils.system.AdIdProvider
import com.dalsaLix.storage.domain.interactor.advertisement.AdvertisementInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.advertisement.AdDeviceInfo
import com.dalsaLix.storage.domain.model.advertisement.AdErrorClass
import com.dalsaLix.storage.domain.model.advertisement.AdLoadCancelReason
import com.dalsaLix.storage.domain.model.advertisement.AdNoAttemptsReason
import com.dalsaLix.storage.domain.model.advertisement.AdOutcomeReason
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.advertisement.AdsProvider
import com.dalsaLix.storage.domain.model.advertisement.AdvertisementData
import com.dalsaLix.storage.domain.model.advertisement.PersistedOwnAd
import com.dalsaLix.storage.domain.model.advertisement.group
import com.dalsaLix.storage.domain.model.advertisement.nativeAdPlacements
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.storage.AdsPreferenceHelper
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.debug.SentryHelper
import com.dalsaLix.utils.extentions.common.toast
import com.dalsaLix.utils.extentions.rx.subscribeWithErrorHandle
import com.dalsaLix.utils.helper.AuthHelper
import com.dalsaLix.utils.helper.DeviceHelper
import com.dalsaLix.utils.helper.ForkPremiumHelper
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.sentry.SentryLevel
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.ApplicationLoader
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.R
import org.telegram.ui.Components.ForegroundDetector
import java.util.concurrent.TimeUnit

/**
 * Loads native ads for the placements through the provider waterfall
 * (see [com.dalsaLix.manager.ads.waterfall.AdsProviderWaterfall]) and files them into [AdsCache].
 * It also keeps the own-ad reserve ([OwnAdsPool]) topped up and drives the shared CAS pool
 * through [CasPoolWarmer].
 *
 * Owns the per-placement loading state, the in-flight attempts, the "is an own-ad refill running"
 * flag and the per-placement load-timeout watchdog ([loadTimeoutRunnables]).
 * [handleLoadingTimeout] ignores placements that are waiting on the CAS pool ([casPoolWaits]).
 */
class AdsLoader(
    internal val adsCache: AdsCache,
    private val ownAdsPool: OwnAdsPool,
) : KoinComponent {

    /**
     * Cleared each time loadAd starts a new attempt and set when the daily-limit event is sent, so
     * that event goes out at most once between two started attempts however often loadAd is
     * rejected.
     */
    @Volatile
    private var isAdDailyLimitReported = false
    /**
     * Guards refillOwnPool so only one reserve fetch runs at a time; it is set when the fetch
     * starts and cleared in both of its handlers. cancelAll also clears it, because disposing the
     * subscription means neither handler will run.
     */
    internal var isOwnPoolRefillInFlight = false
    /**
     * Value on the now() clock before which refillOwnPoolIfNeeded does nothing; blockOwnPoolRefill
     * pushes it forward after a failed or duplicate fetch, and the initial zero means no block.
     */
    private var ownPoolRefillBlockedUntilMs = 0L

    /**
     * Dependencies are resolved lazily through Koin on first access, so none of them is looked up
     * until a load, callback or helper needs it.
     */
    private val context by inject<Context>()
    private val schedulersProvider by inject<SchedulersProvider>()
    private val adsPreferenceHelper by inject<AdsPreferenceHelper>()
    private val ownAdsInteractor by inject<AdvertisementInteractor>()
    internal val resourceManager by inject<ResourceManager>()
    private val adIdProvider by inject<AdIdProvider>()
    /**
     * Re-read from AdsConfigManager on every access, so each check sees whatever config is current
     * at that moment, including one replaced between two reads in the same method.
     */
    private val adsConfig: AdsConfig
        get() = AdsConfigManager.adsConfig

    /**
     * Tracks the loading state for each ad placement.
     * 	когда true - запрос на сервер уже отправлен
     * 	когда false - запрос на сервер еще не был отправлен или пришел ответ и функция loadAd может быть вызвана еще раз
     */
    private val adLoadingState: MutableMap<AdPlacement, Boolean> =
        nativeAdPlacements().associateWith { false }.toMutableMap()

    /**
     * Filled only by obtainCasLoader, so entries exist only for placements that used a
     * per-placement CAS loader; own-ad loads never add here, and dropWedgedCasLoader removes an
     * entry so the next CAS try builds a fresh loader.
     */
    private val adPlacementLoaders: MutableMap<AdPlacement, AdLoaderWrapper> = mutableMapOf()

    /**
     * Every Rx chain started here is attached through autoDispose; cancelAll clears it, which
     * disposes pending own-ad fetches, sign-in waits, load tracking and reserve refills so their
     * handlers never run.
     */
    private val subscriptions: CompositeDisposable = CompositeDisposable()
    internal val taggedTimber = TaggedTimber("Ads LOADER")

    /** The loader's own state for one ad load, kept from the moment a placement starts loading
     * until that attempt is resolved (succeeded, cached, or failed).
     * It is NOT the AdsCache store; it is a scratch-pad used only while the loads are in flight.
     */
    internal val attempts = mutableMapOf<AdPlacement, WaterfallAttemptState>()
    /**
     * Stamped when a provider load or pool wait starts and removed by setAdLoadingState(false); it
     * feeds the lazy timeout check in loadAd and the loadDurationMs of analytics events, so read
     * it before the state is cleared.
     */
    private val loadingStartTimes = mutableMapOf<AdPlacement, Long>()
    /**
     * Dialog each chat-type or video-overlay load was requested for, written only by
     * rememberRequestedForDialogId and read for isOpened and channel info in analytics.
     */
    internal val requestedForDialogIds = mutableMapOf<AdPlacement, Long>()
    /**
     * One armed watchdog per placement; scheduleLoadTimeout replaces an earlier one and
     * setAdLoadingState(false) cancels it, so a finished load never fires a late timeout.
     */
    private val loadTimeoutRunnables = mutableMapOf<AdPlacement, Runnable>()
    /**
     * Pending prewarm loads per placement, so a reschedule, backgrounding or cancelAll can cancel
     * the exact runnable that was posted.
     */
    private val prewarmRunnables = mutableMapOf<AdPlacement, Runnable>()
    /**
     * Token of the attempt that last started or adopted a per-placement CAS request.
     * isCasResponseCurrent compares it with the live attempt, so a fill from a cancelled or older
     * request is handled as retired rather than as this attempt's result.
     */
    private val casAttemptTokens = mutableMapOf<AdPlacement, Long>()
    /**
     * When the CAS request itself was sent, so CAS load durations exclude the time spent on
     * earlier providers of the same attempt.
     */
    private val casRequestStartTimes = mutableMapOf<AdPlacement, Long>()
    /**
     * Placements to receive an adLoaded post when the next pool fill is accepted;
     * notifyCasPoolWaiters empties it, and while it is non-empty syncCasPoolWarmer warms the pool
     * even with prewarm disabled.
     */
    private val casPoolWaiters = mutableSetOf<AdPlacement>()
    /**
     * Placements whose Backfill step is parked until the pool fills, mapped to the runnable that
     * ends the wait after CAS_POOL_WAIT_MS. While a placement is here, handleLoadingTimeout and
     * trackLoadCancelled skip it and activeProviderOf reports CAS for it.
     */
    private val casPoolWaits = mutableMapOf<AdPlacement, Runnable>()

    /**
     * Wrapper built with no loader, used by destroyPooledAd and returned by getLoader and
     * destroyThirdPartyAd when core v2 is on and the placement has no loader of its own.
     */
    private val casPoolLoaderWrapper = AdLoaderWrapper(null)

    /**
     * Built on first use, so the warmer and its loader factory are not created until something
     * warms, syncs, pauses or stops the pool.
     */
    private val casPoolWarmer: CasPoolWarmer by lazy { createCasPoolWarmer() }

    /**
     * Placements for which announceFromPool is posting adLoaded right now; loadAd returns early
     * for them, so an observer that reloads on adLoaded cannot start a new waterfall from inside
     * that post.
     */
    private val placementsAnnouncingFromPool = mutableSetOf<AdPlacement>()

    /**
     * Per-placement record of pool-ready announcements, given 2000 ms and the monotonic
     * elapsed-realtime clock; announcePoolReady asks tryTell before posting, onCasPoolServed
     * reports a serve, and each accepted pool fill resets it.
     */
    private val casPoolReadyAnnouncements =
        CasPoolReadyAnnouncements(2000L) { SystemClock.elapsedRealtime() }

    /**
     * Connects the shared pool warmer to this loader: it decides whether warming may run, reports
     * the usable pool size, tracks pool loads, files fills into the cache pool and wakes waiting
     * placements, and on failures decides whether parked Backfill waits are released.
     */
    private val casPoolListener = object : CasPoolWarmer.Listener {
        // Every condition must hold; shouldWaitForCasPool reuses this check, so a Backfill step
        // only parks for the pool when the warmer is allowed to fill it.
        override fun canWarm(): Boolean = !AdsManager.isStopped &&
                !isAppInBackground() &&
                !ForkPremiumHelper.hasAnySubscription() &&
                adsConfig.isAdsCoreV2Enabled &&
                AdsProvider.AdsProviderCas in adsConfig.adsProviders &&
                !AdsManager.isCasBlocked &&
                !AdsManager.isGlobalDailyLimitReached() &&
                !AdsProviderWaterfall.isProviderPaused(AdsProvider.AdsProviderCas, adsPreferenceHelper)

        // Reports the time CAS is still paused by the waterfall, taken from the same stored pause
        // that isProviderPaused checks in canWarm.
        override fun warmBlockedForMs(): Long =
            AdsProviderWaterfall.providerPauseRemainingMs(AdsProvider.AdsProviderCas, adsPreferenceHelper)

        // Purges expired pool entries before counting, so only usable ads count; startCasPoolWait
        // and continueAfterCasPoolWait count the pool with the same call.
        override fun poolReadyCount(): Int = adsCache.purgeExpiredCasPool()

        override fun onLoadStarted() {
            AnalyticsManager.trackEvent(
                AnalyticsEvent.ThirdsPartAdsLoad(
                    placement = AdPlacement.POOL,
                    adsProvider = AdsProvider.AdsProviderCas.rawName,
                    isVpnActive = DeviceHelper.isVpnActive(),
                    isNetworkAvailable = ApplicationLoader.isNetworkOnline()
                )
            )
            // Pool loads add to the same global attempt counter as placement loads, so success
            // ratios cover both paths.
            AdsManager.loadAdsAttempts++
        }

        // Returns true only when the fill was taken into the pool; false covers ads switched off,
        // core v2 disabled, an SDK-expired ad or no free pool slot, and each false case is tracked
        // as a dropped outcome with the source network.
        override fun onLoaded(
            content: NativeAdContent,
            contentInfo: AdContentInfo,
            loadDurationMs: Long,
        ): Boolean {
            val provider = AdsProvider.AdsProviderCas
            // Checked before any success tracking, so a fill arriving after a stop or after core
            // v2 was switched off is not counted as loaded or as a provider success.
            if (AdsManager.isStopped || !adsConfig.isAdsCoreV2Enabled) {
                logD { "casPool onLoaded() | late fill dropped | isStopped: ${AdsManager.isStopped}, isAdsCoreV2Enabled: ${adsConfig.isAdsCoreV2Enabled}" }
                trackDroppedOnLoad(
                    placement = AdPlacement.POOL,
                    provider = provider,
                    fallbackProvider = provider,
                    reason = AdOutcomeReason.DROPPED_ADS_OFF,
                    adNetwork = contentInfo.sourceName
                )
                return false
            }
            AnalyticsManager.trackEvent(
                AnalyticsEvent.ThirdsPartAdsLoaded(
                    placement = AdPlacement.POOL,
                    adsProvider = provider.rawName,
                    isVpnActive = DeviceHelper.isVpnActive(),
                    isNetworkAvailable = ApplicationLoader.isNetworkOnline(),
                    loadDurationMs = loadDurationMs,
                    isOpened = null,
                    isRetired = false,
                    adNetwork = contentInfo.sourceName
                )
            )
            // Counters and provider health are updated before the drop checks, so a fill later
            // dropped for expiry or a full pool still counts as a successful load for the
            // waterfall.
            AdsManager.loadAdsSuccessfullAttempts++
            AdsProviderWaterfall.onLoadSuccess(provider, adsPreferenceHelper)
            NetHealthAdsRegistry.markLoadSuccess(provider)

            val holder = AdHolder(content, contentInfo)
            // Checked in order: ads off, SDK expiry, then the pool offer, so offerToCasPool only
            // runs for an ad that would otherwise be kept and is never handed an expired one.
            val dropReason = when {
                isAdsCompletelyOff() -> AdOutcomeReason.DROPPED_ADS_OFF
                content.isExpired -> AdOutcomeReason.EXPIRED_SDK
                !adsCache.offerToCasPool(holder, loadDurationMs) -> AdOutcomeReason.DROPPED_NO_SLOT
                else -> null
            }
            if (dropReason != null) {
                trackDroppedOnLoad(
                    placement = AdPlacement.POOL,
                    provider = provider,
                    fallbackProvider = provider,
                    reason = dropReason,
                    adNetwork = contentInfo.sourceName
                )
                return false
            }

            // Parked entries in casPoolWaits are not released here; they end through
            // onCasPoolServed, their own timeout or releaseCasPoolWaits, while the plain waiters
            // just get an adLoaded post.
            casPoolReadyAnnouncements.reset()
            notifyCasPoolWaiters()
            return true
        }

        override fun onFailed(error: AdError, loadDurationMs: Long) {
            // The error class drives both analytics and the waterfall verdict, so a no-fill and a
            // config error weigh differently on the CAS pause.
            val aec = AdErrorClassifier.forCas(error.code)
            AnalyticsManager.trackEvent(
                AnalyticsEvent.ThirdsPartAdsError(
                    placement = AdPlacement.POOL,
                    isVpnActive = DeviceHelper.isVpnActive(),
                    isNetworkAvailable = ApplicationLoader.isNetworkOnline(),
                    errorCode = error.code,
                    errorMessage = error.message,
                    adsProvider = AdsProvider.AdsProviderCas.rawName,
                    errorClass = aec,
                    loadDurationMs = loadDurationMs,
                    isRetired = false
                )
            )
            NetHealthAdsRegistry.markLoadError(AdsProvider.AdsProviderCas, aec)
            // Failures while offline don't count against the provider.
            if (ApplicationLoader.isNetworkOnline()) {
                AdsProviderWaterfall.onLoadError(
                    AdsProvider.AdsProviderCas,
                    adsConfig,
                    adsPreferenceHelper,
                    aec
                )
            }
            // Parked waits end early only when no other pool load is still running; if one is,
            // they keep waiting for its fill or their own timeout.
            if (casPoolWarmer.loadingCount == 0) releaseCasPoolWaits("cas_failed")
        }

        override fun onInitFailed(error: String?) {
            // SDK init failure is NOT a no-fill: it is tracked as a config error and
            // never bumps the waterfall verdict or the provider pause.
            val aec = clientErrorClass("sdk_init_failed")
            AnalyticsManager.trackEvent(
                AnalyticsEvent.ThirdsPartAdsError(
                    placement = AdPlacement.POOL,
                    isVpnActive = DeviceHelper.isVpnActive(),
                    isNetworkAvailable = ApplicationLoader.isNetworkOnline(),
                    errorCode = null,
                    errorMessage = error ?: "sdk_init_failed",
                    adsProvider = AdsProvider.AdsProviderCas.rawName,
                    errorClass = aec,
                    errorClientReason = "sdk_init_failed"
                )
            )
            NetHealthAdsRegistry.markLoadError(AdsProvider.AdsProviderCas, aec)
            // Unlike a load failure, an init failure releases the parked waits regardless of
            // loadingCount, so each goes on to Backfill or finishes at once.
            releaseCasPoolWaits("cas_init_failed")
        }

        override fun onFailedToShow(content: NativeAdContent, error: AdError) {
            reportCasNativeShowFailure(AdPlacement.POOL, content, error)
            // Expired ads are retired as EXPIRED_SDK and every other show error as SHOW_FAILED,
            // through showFailureOutcome.
            AdsManager.retireFailedCasAd(content, showFailureOutcome(error))
        }

        override fun onClicked(content: NativeAdContent, contentInfo: AdContentInfo) {
            val holder = AdHolder(content, contentInfo)
            // Attribution prefers the placement the ad was rendered in, then the placement holding
            // it in the cache, and only then the generic POOL placement.
            val placement = AdsManager.placementOfRendered(holder) ?: adsCache.placementOf(holder) ?: AdPlacement.POOL
            reportCasNativeClick(placement, content, contentInfo)
        }
    }

    /**
     * Inline with a lambda argument, so the message string, often long, is only built when logging
     * is enabled.
     */
    private inline fun logD(message: () -> String) {
        if (StorageGateway.isLogsEnabled) taggedTimber.timber.d("${taggedTimber.tagPrefix} ${message()}")
    }

    private inline fun logW(message: () -> String) {
        if (StorageGateway.isLogsEnabled) taggedTimber.timber.w("${taggedTimber.tagPrefix} ${message()}")
    }

    private inline fun logE(message: () -> String) {
        if (StorageGateway.isLogsEnabled) taggedTimber.timber.e("${taggedTimber.tagPrefix} ${message()}")
    }

    /**
     * Only marks the config as pending; loadAd applies it through applyAdsConfigIfNeeded once no
     * placement is loading, so a config change never cuts into a load from here.
     */
    fun onAdsConfigUpdated() {
        logD { "onAdsConfigUpdated()" }
        pendingApplyAdsConfig = true
    }

    /**
     * Volatile because onAdsConfigUpdated may run off the thread that later reads it in loadAd.
     */
    @Volatile
    private var pendingApplyAdsConfig = false

    private fun applyAdsConfigIfNeeded() {
        if (!pendingApplyAdsConfig) return
        // Returning here keeps the pending flag set, so the next loadAd call checks again; the
        // config is applied on the first call made while every placement is idle.
        if (adLoadingState.values.any { it }) return // wait until no load is in flight
        logD { "applyAdsConfigIfNeeded() | applying pending config" }
        applyAdsConfig()
    }

    /**
     * Applies the current ads config: stops the loads running on per-placement loaders and
     * syncs the CAS pool warmer with the config.
     */
    fun applyAdsConfig() {
        logD { "applyAdsConfig" }
        // Only placements whose attempt is not on Remote or Backfill are touched, so own-ad
        // requests already sent keep running to completion.
        nativeAdPlacements().forEach { placement ->
            if (!isLoadRunningOnPlacementLoader(placement)) return@forEach
            // CONFIG_APPLIED leaves the loader request running but removes the attempt, so its
            // later fill fails isCasResponseCurrent and can only enter the cache through
            // cacheStaleAdIfPossible.
            cancelActiveLoad(placement, AdLoadCancelReason.CONFIG_APPLIED)
            setAdLoadingState(false, placement)
        }

        syncCasPoolWarmer()
        // Cleared only after the loads are cancelled and the warmer is synced, so a failure in
        // between leaves the config pending for the next loadAd.
        pendingApplyAdsConfig = false
    }

    /**
     * Starts the warmer when core v2 is on and CAS is configured, and warms it only when prewarm
     * is enabled or some placement waits on the pool; otherwise it stops the warmer, drains the
     * pool as a cache clear and releases parked waits so they move to Backfill or finish.
     */
    private fun syncCasPoolWarmer() {
        if (adsConfig.isAdsCoreV2Enabled && AdsProvider.AdsProviderCas in adsConfig.adsProviders) {
            casPoolWarmer.start()
            if (!adsConfig.isPrewarmEnabled && casPoolWaiters.isEmpty()) return
            casPoolWarmer.warmUp()
            return
        }
        casPoolWarmer.stop()
        adsCache.drainCasPool(AdOutcomeReason.EVICTED_CACHE_CLEAR)
        releaseCasPoolWaits("cas_off")
    }

    /** True when [placement] is loading and its attempt is on neither the Remote nor the
     * Backfill provider. */
    private fun isLoadRunningOnPlacementLoader(placement: AdPlacement): Boolean {
        // Idle placements never count, whatever attempt data is left for them.
        if (adLoadingState[placement] != true) return false
        val provider = attempts[placement]?.currentProvider()
        // A missing attempt gives a null provider, which counts as a placement-loader load, so
        // applyAdsConfig still resets such a placement.
        return provider != AdsProvider.AdsProviderRemote && provider != AdsProvider.AdsProviderBackfill
    }

    /** Matches [cancel] for one active placement-loader attempt (tracking, loader cancel, attempt removal). */
    private fun cancelActiveLoad(placement: AdPlacement, reason: AdLoadCancelReason) {
        if (adLoadingState[placement] != true) return
        val provider = attempts[placement]?.currentProvider()
        // Tracked before the attempt is removed, so the event still carries the provider that was
        // running.
        trackLoadCancelled(placement, provider, reason.rawName)
        // Applying a new config leaves the request on the loader running.
        if (reason != AdLoadCancelReason.CONFIG_APPLIED) {
            adPlacementLoaders[placement]?.cancel(provider)
        }
        // Unlike cancel, this leaves adLoadingState and casAttemptTokens alone; callers reset the
        // loading state themselves right after.
        attempts.remove(placement)
    }

    /**
     * Cancels the in-flight load for [placement] with [reason].
     */
    fun cancel(placement: AdPlacement, reason: AdLoadCancelReason) {
        logD { "cancel() | placement: $placement, reason: ${reason.rawName}" }
        // Tracking and loader cancel happen only for an active load, but loading state, attempt
        // and CAS token are cleared either way, so an idle placement simply ends up reset.
        if (adLoadingState[placement] == true) {
            val provider = attempts[placement]?.currentProvider()
            trackLoadCancelled(placement, provider, reason.rawName)
            adPlacementLoaders[placement]?.cancel(provider)
        }
        setAdLoadingState(false, placement)
        attempts.remove(placement)
        // Dropping the token makes any fill still on its way for this placement retired in
        // isCasResponseCurrent.
        casAttemptTokens.remove(placement)
    }

    /**
     * Cancels every in-flight load for [reason], clears the attempt state, pauses the CAS pool
     * warmer and drops the scheduled prewarms and subscriptions.
     */
    fun cancelAll(reason: AdLoadCancelReason) {
        logD { "cancelAll() | reason: ${reason.rawName}" }
        // Iterates over a copy of the keys; setAdLoadingState(false) in the loop also cancels each
        // placement's watchdog and pool wait.
        adLoadingState.keys.toList().forEach { placement ->
            cancelActiveLoad(placement, reason)
            setAdLoadingState(false, placement)
        }
        // Clearing every per-attempt map makes any callback still in flight find no attempt, so
        // the token checks in the handlers ignore it.
        attempts.clear()
        loadingStartTimes.clear()
        requestedForDialogIds.clear()
        casAttemptTokens.clear()
        casPoolWaiters.clear()
        casPoolReadyAnnouncements.reset()
        // The warmer is paused rather than stopped, so it keeps its setup and a later warmUp can
        // resume it.
        casPoolWarmer.pause()
        // Copies the keys because cancelPrewarm removes entries from the same map.
        prewarmRunnables.keys.toList().forEach { cancelPrewarm(it) }
        // Disposes every pending Rx chain, which is why the refill flag is reset on the next line:
        // its handlers will not run to clear it.
        subscriptions.clear()
        isOwnPoolRefillInFlight = false
    }

    fun destroyPooledAd(adHolder: AdHolder) {
        logD { "destroyPooledAd() | adHolder: $adHolder" }
        casPoolLoaderWrapper.destroy(adHolder)
    }

    fun destroyThirdPartyAd(placement: AdPlacement, adHolder: AdHolder) {
        logD { "destroyThirdPartyAd $placement adHolder:$adHolder" }
        // The pool wrapper is only a fallback with core v2 on; without it and without a placement
        // loader nothing is destroyed.
        val wrapper = adPlacementLoaders[placement]
            ?: casPoolLoaderWrapper.takeIf { adsConfig.isAdsCoreV2Enabled }
        wrapper?.destroy(adHolder)
    }

    fun loadAfterImpressionIfNeeded(placement: AdPlacement) {
        // With preload on, a load already running is kept and only the prewarm is rescheduled, so
        // one impression never starts a second load for the same placement.
        if (adLoadingState[placement] == true && adsConfig.isAdPreloadEnabled) {
            logD { "loadAfterImpressionIfNeeded() | keep in-flight load | placement: $placement, provider: ${attempts[placement]?.currentProvider()?.rawName}" }
            schedulePrewarmIfNeeded(placement)
            return
        }
        // Reached with preload off or no load running; a running load for a placement that cannot
        // show by its timeout is cancelled and tracked as SHOWING_TIMEOUT, except for INTEPROST,
        // which keeps its load.
        if (adLoadingState[placement] == true && !AdsManager.canShowAdForPlacementByTimeout(placement)) {
            if (placement != AdPlacement.INTEPROST) {
                logD { "cancel loading $placement" }
                val provider = attempts[placement]?.currentProvider()
                trackLoadCancelled(placement, provider, AdLoadCancelReason.SHOWING_TIMEOUT.rawName)
                getThirdPartyAdLoader(placement)?.cancel(provider)
                setAdLoadingState(false, placement)
                attempts.remove(placement)
            }
        }

        logD { "loadAfterImpressionIfNeeded() | before possible load ad | placement: $placement, isAdPreloadEnabled: ${adsConfig.isAdPreloadEnabled}" }

        // The next load starts only with preload on; the prewarm is scheduled either way and
        // checks its own config conditions.
        if (adsConfig.isAdPreloadEnabled) loadAd(placement)
        schedulePrewarmIfNeeded(placement)
    }

    fun onAppBackgrounded() {
        // The warmer is paused before the prewarm check, so it stops warming in the background
        // even when no prewarm is pending.
        casPoolWarmer.pause()
        if (prewarmRunnables.isEmpty()) return
        logD { "onAppBackgrounded() | cancelling ${prewarmRunnables.size} prewarm(s)" }
        prewarmRunnables.keys.toList().forEach { cancelPrewarm(it) }
    }

    /**
     * Starts a waterfall load for [placement] unless ads are stopped, the slots are full, a fresh
     * unshown ad is waiting or a load is already running.
     */
    fun loadAd(placement: AdPlacement, dialogId: Long = -1L) {
        // Breaks the loop where an adLoaded post from announceFromPool reaches an observer that
        // calls loadAd for the same placement.
        if (placement in placementsAnnouncingFromPool) {
            logD { "loadAd() | skipped, re-entered from its own pool adLoaded | placement: $placement" }
            return
        }
        // Records, on the very first request only, whether the required SDK was ready at that
        // moment; the counter is then bumped before every early return, so rejected requests still
        // count.
        if (AdsManager.loadAdRequests.isZero()) {
            AdsManager.setSdkReadyOnFirstDemand(AdsManager.isRequiredAdSdkReady())
        }
        AdsManager.loadAdRequests++
        applyAdsConfigIfNeeded()

        // App is in background: don't waste an ad (request, cache slot), it won't be shown until the foreground.
        if (isAppInBackground()) {
            logD { "loadAd() | early return because the app is in background | placement: $placement" }
            AdsManager.setLastNoAttemptsReason(AdNoAttemptsReason.BACKGROUND)
            return
        }

        // With no providers configured the method stops before any limit tracking, refill or
        // INTEPROST fallback.
        val adsProviders = adsConfig.adsProviders
        if (adsProviders.isEmpty()) {
            logD { "loadAd() | early return because no providers configured | placement: $placement" }
            return
        }

        // A chat feed placement counts as empty while its peeked ad isn't loaded for it.
        val adsListSize = adsCache.getLoadedSlotCount(placement).let {
            // For example, a placement in the CHANNEL group with one loaded slot whose peeked ad
            // is not loaded for it counts as zero, so a new load may start despite the occupied
            // slot.
            if (placement.group() != CHAT_FEED_GROUP) it else {
                if (!adsCache.isAdLoadedForPlacement(
                        placement,
                        adsCache.peekAdForPlacement(placement)
                    )
                ) 0 else it
            }
        }

        // A load older than its provider timeout whose watchdog has not fired is ended here; with
        // no recorded start time the elapsed value is now() itself, which counts as timed out. For
        // a provider configured with 15 s the limit is 15000 ms.
        if (adLoadingState[placement] == true) {
            val loadingStartedAt = loadingStartTimes[placement] ?: 0L
            val provider = attempts[placement]?.currentProvider()
            val loadTimeoutMs = loadTimeoutMs(provider)
            if (now() - loadingStartedAt >= loadTimeoutMs) {
                // handleLoadingTimeout may move the attempt to the next provider, which marks the
                // placement loading again, so the start condition below sees it busy and no second
                // attempt begins.
                handleLoadingTimeout(placement, "lazy_check")
            }
        }

        // A fresh ad that is still unshown within the reload cooldown blocks a new load, so the
        // cache does not stack ads that would age out unseen.
        val hasFreshUnshownAd = adsCache.hasFreshUnshownAd(placement, adsConfig.reloadCooldownSeconds)

        if (!needStopHandlingAds(placement) &&
            adsListSize < adsConfig.maxLoadedAds &&
            !hasFreshUnshownAd &&
            adLoadingState[placement] != true
        ) {
            // Only INTEPROST with a real dialogId moves the shared current dialog; -1 means the
            // caller gave none.
            if (placement == AdPlacement.INTEPROST && dialogId != -1L) {
                logD { "AdsManager.currentDialogId changed | old value: ${AdsManager.currentDialogId}, new value: $dialogId" }
                AdsManager.currentDialogId = dialogId
            }
            // Re-arms the daily-limit report, so the next time the limit stops loading it is
            // reported again.
            isAdDailyLimitReported = false
            rememberRequestedForDialogId(placement, dialogId)
            // A null attempt state means no provider can be tried now, recorded as
            // ALL_PROVIDERS_PAUSED; the reserve refill still runs before returning.
            val attempt = AdsProviderWaterfall.createAttemptState(
                placement,
                adsConfig,
                adsPreferenceHelper
            ) ?: run {
                logD { "loadAd() | early return because failed to create attempt state | placement: $placement" }
                AdsManager.setLastNoAttemptsReason(AdNoAttemptsReason.ALL_PROVIDERS_PAUSED)
                refillOwnPoolIfNeeded(placement)
                return
            }
            // Stored before the first provider starts, because callbacks that fire at once check
            // the token against this map.
            attempts[placement] = attempt
            logD { "loadAd() | start | placement: $placement, attemptToken: ${attempt.token}, configuredProvidersCount: ${attempt.configuredProvidersCount}, providers: ${attempt.providers.map { it.rawName }}, startProvider: ${attempt.currentProvider()?.rawName}" }
            attempt.currentProvider()?.let { provider ->
                loadForProvider(attempt, provider)
            }
            // The reserve refill is tried after starting the attempt; isOwnLoadInFlight keeps it
            // from running beside a Remote load that just began.
            refillOwnPoolIfNeeded(placement)
            return
        }

        // Records why no attempt started, but only for the global or placement daily limit, and
        // never while ads are stopped.
        rememberNoAttemptsReason(placement)

        // Report the reached daily limit once until the next load attempt starts.
        if (!AdsManager.isStopped &&
            !ForkPremiumHelper.hasAnySubscription() &&
            adsPreferenceHelper.adImpressionLastUpdateTime.isToday() &&
            adsPreferenceHelper.adImpressionsCount >= adsConfig.adDailyCount &&
            !isNoLimits() &&
            !isAdDailyLimitReported
        ) {
            // Set before tracking, so an observer that calls loadAd from the event cannot report
            // the limit twice.
            isAdDailyLimitReported = true
            // Prefers the provider actually serving the placement, then the first configured one,
            // then the literal unknown.
            val provider = activeProviderOf(placement)?.rawName
                ?: adsProviders.firstOrNull()?.rawName
                ?: "unknown"
            AnalyticsManager.trackEvent(
                AnalyticsEvent.ThirdsPartAdsDailyLimitReached(
                    placement = placement,
                    adsProvider = provider
                )
            )
        }

        logD {
            "loadAd() | $placement BREAK for dialogId: $dialogId early return | needStopHandlingAds: ${needStopHandlingAds(placement)}, adsSize: $adsListSize, hasFreshUnshownAd: $hasFreshUnshownAd, isFreshAdHeldByScreen: ${adsCache.isFreshUnshownAdHeld(placement, adsConfig.reloadCooldownSeconds)}, adLoadingState[$placement]: ${adLoadingState[placement]}, adImpressionsCount: ${adsPreferenceHelper.adImpressionsCount}, adDailyCount: ${adsConfig.adDailyCount}, isAdLoadedForThisPlacement: ${adsCache.isAdLoadedForPlacement(placement, adsCache.peekAdForPlacement(placement))}, adChatsListImpressionsCount: ${adsPreferenceHelper.adChatsListImpressionsCount}, adChatsListMaxCount: ${adsConfig.adChatsListMaxCount}, adChannelOpenImpressionsCount: ${adsPreferenceHelper.adChannelOpenImpressionsCount}, channelOpenDailyLimit: ${adsConfig.channelOpenDailyLimit}"
        }

        // The refill runs even when no attempt started, so a cooldown or full cache still leaves
        // the reserve topped up for later promotion.
        refillOwnPoolIfNeeded(placement)
        // INTEPROST falls back to loading CHANNEL while CHANNEL has no ad loaded for it.
        if (!needStopHandlingAds(placement) && adLoadingState[placement] == false && placement == AdPlacement.INTEPROST) {
            val channelOpen = AdPlacement.CHANNEL

            // CHANNEL is loaded when it has no loaded ad at all or its peeked ad is not loaded for
            // it; the nested call cannot recurse further because CHANNEL is not INTEPROST.
            if (adsCache.getLoadedAdCount(channelOpen) == 0 || !adsCache.isAdLoadedForPlacement(
                    channelOpen,
                    adsCache.peekAdForPlacement(channelOpen)
                )
            ) loadAd(channelOpen, dialogId)
        }
    }

    private fun isNoLimits() = AdsManager.isNoLimits

    private fun handleLoadingTimeout(placement: AdPlacement, source: String) {
        // Only fire while an ad is actively being loaded for this placement.
        // A load waiting for the CAS pool has its own timeout and is not a hang.
        if (adLoadingState[placement] != true || placement in casPoolWaits) return
        val attempt = attempts[placement]
        val provider = attempt?.currentProvider()
        logD { "handleLoadingTimeout() | source: $source, placement: $placement, provider: ${provider?.rawName}, elapsed: ${getLoadDurationMs(placement)}ms" }
        // Tracked as a client timeout with the elapsed load time, before the start stamp is
        // removed by setAdLoadingState.
        trackProviderFailure(placement, provider, "loading_timeout")
        // Cancelling the loader only affects CAS placements; own-ad fetches have no entry here and
        // are dropped later by the token check once the attempt moves on.
        adPlacementLoaders[placement]?.cancel(provider)
        setAdLoadingState(false, placement)
        // Without an attempt or provider the placement is only reset; otherwise the timeout counts
        // toward the provider verdict and the waterfall tries the next provider.
        if (attempt != null && provider != null) {
            onProviderError(
                attempt,
                provider,
                "Loading timeout",
                aec = clientErrorClass("loading_timeout")
            )
        }
    }

    private fun scheduleLoadTimeout(placement: AdPlacement, provider: AdsProvider) {
        // Replaces any earlier watchdog, so at most one per placement is armed and a provider
        // switch restarts the clock for the new provider.
        cancelLoadTimeout(placement)
        val timeoutMs = loadTimeoutMs(provider)
        logD { "scheduleLoadTimeout() | placement: $placement, provider: ${provider.rawName}, timeoutMs: $timeoutMs" }
        // The runnable removes its own entry first, so a later cancelLoadTimeout does not try to
        // cancel a runnable that already ran.
        val runnable = Runnable {
            loadTimeoutRunnables.remove(placement)
            handleLoadingTimeout(placement, "watchdog")
        }
        loadTimeoutRunnables[placement] = runnable
        // Posted with the same per-provider timeout that loadAd's lazy check uses; e.g. a config
        // value of 10 s arms a 10000 ms delay.
        AndroidUtilities.runOnUIThread(runnable, timeoutMs)
    }

    /**
     * Starts loading [placement] from [provider] within [attempt].
     *
     * With ads core v2 CAS is served from the shared pool instead of a per-placement request,
     * and Backfill may first wait for that pool to fill.
     */
    private fun loadForProvider(
        attempt: WaterfallAttemptState,
        provider: AdsProvider,
        waitForAuth: Boolean = true,
    ) {
        val placement = attempt.placement
        logD { "loadForProvider() | placement: $placement, provider: ${provider.rawName}, attemptToken: ${attempt.token}" }
        when {
            // CAS comes from the shared pool: warm it and go on with the next provider.
            provider == AdsProvider.AdsProviderCas && adsConfig.isAdsCoreV2Enabled -> skipCasForPool(attempt)

            // A pool ad was already served to this placement, so backfill is not needed.
            provider == AdsProvider.AdsProviderBackfill && attempt.isCasPoolServed -> {
                logD { "WF2_CAS_POOL_SERVED_SKIP_BACKFILL | placement=${placement.name}, token=${attempt.token}" }
                finishAttempt(placement)
            }

            // Backfill parks for the pool only once per attempt; continueAfterCasPoolWait sets
            // isCasPoolWaitDone, so the next call for Backfill goes to the real fetch.
            provider == AdsProvider.AdsProviderBackfill && shouldWaitForCasPool(attempt) -> {
                startCasPoolWait(attempt)
            }

            // All other branches share one start sequence: mark loading, stamp the
            // start time, arm the watchdog, then reach the provider.
            else -> {
                setAdLoadingState(true, placement)
                loadingStartTimes[placement] = now()
                scheduleLoadTimeout(placement, provider)
                when (provider) {
                    AdsProvider.AdsProviderRemote -> {
                        // Remote first tries to promote a reserve own ad into the slot; only when
                        // none is available does it make a network fetch.
                        if (!promoteFromPool(attempt, provider)) {
                            loadOwnAd(attempt, provider, false, waitForAuth) { adPlacement, deviceInfo ->
                                ownAdsInteractor.getAdvertisement(adPlacement, deviceInfo)
                            }
                        }
                    }
                    AdsProvider.AdsProviderBackfill -> loadOwnAd(attempt, provider, true, waitForAuth) { adPlacement, deviceInfo ->
                        ownAdsInteractor.getFallbackAdvertisement(adPlacement, deviceInfo)
                    }
                    // This branch only runs with core v2 off, because the first branch of the
                    // outer when handles CAS under core v2.
                    AdsProvider.AdsProviderCas      -> loadCasAd(attempt, provider)
                }
            }
        }
    }

    private fun loadOwnAd(
        attempt: WaterfallAttemptState,
        provider: AdsProvider,
        isBackfill: Boolean,
        waitForAuth: Boolean,
        fetch: Callbacks.ReturnableCallback2<AdPlacement, AdDeviceInfo, Observable<Result<AdvertisementData>>>,
    ) {
        // The debug block applies to Remote only; Backfill still loads, and the blocked Remote
        // goes through the normal error path to the next provider.
        if (provider != AdsProvider.AdsProviderBackfill && AdsManager.isOwnAdBlocked) {
            onProviderError(attempt, provider, "Own ad blocked by debug option")
            return
        }
        // While a sign-in is running the fetch is deferred; waitForAuthRun calls back with
        // waitForAuth false on timeout, so this check is skipped the second time.
        if (waitForAuth && AuthHelper.isAuthProcessing()) {
            waitForAuthRun(attempt, provider)
            return
        }
        val placement = attempt.placement
        val source = if (isBackfill) "loadBackfillAd" else "loadOwnAd"
        AnalyticsManager.trackEvent(
            AnalyticsEvent.ThirdsPartAdsLoad(
                placement = placement,
                adsProvider = provider.rawName,
                isVpnActive = DeviceHelper.isVpnActive(),
                isNetworkAvailable = ApplicationLoader.isNetworkOnline()
            )
        )
        AdsManager.loadAdsAttempts++
        Observable.fromCallable {
            DeviceHelper.getAdDeviceInfo(ApplicationLoader.applicationContext)
        }
            .subscribeOn(schedulersProvider.io())
            .flatMap { deviceInfo -> fetch.invoke(placement, deviceInfo) }
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle(
                { result ->
                    if (!isAttemptValid(attempt)) {
                        logD { "$source() | attempt invalidated, ignoring | placement: $placement, attemptToken: ${attempt.token}" }
                        return@subscribeWithErrorHandle
                    }
                    when (result) {
                        is Result.Success -> {
                            val ad = result.data
                            // Ads switched off during the fetch: the ad is dropped and the attempt
                            // ended without a provider verdict.
                            if (isAdsCompletelyOff()) {
                                trackDroppedOnLoad(placement, provider, provider, AdOutcomeReason.DROPPED_ADS_OFF)
                                setAdLoadingState(false, placement)
                                attempts.remove(placement)
                                return@subscribeWithErrorHandle
                            }
                            // Read before onProviderSuccess, which clears the start stamp; taken
                            // later it would be null.
                            val loadDurationMs = getLoadDurationMs(placement)
                            AnalyticsManager.trackEvent(
                                AnalyticsEvent.ThirdsPartAdsLoaded(
                                    placement = placement,
                                    adsProvider = provider.rawName,
                                    isVpnActive = DeviceHelper.isVpnActive(),
                                    isNetworkAvailable = ApplicationLoader.isNetworkOnline(),
                                    loadDurationMs = loadDurationMs,
                                    isOpened = AdsPlacementVisibility.isOpened(
                                        placement,
                                        requestedForDialogIds[placement]
                                    ),
                                    isRetired = false
                                )
                            )
                            AdsManager.loadAdsSuccessfullAttempts++
                            trackOwnAdLoad(ad.viewKey, placement, ad.msElapsedAt(now()))
                            // Order matters: the cache assigns the holder's instance id,
                            // persistOwnAd reads that id, and adLoaded is posted only after the
                            // attempt is cleared, so an observer calling loadAd sees the placement
                            // idle.
                            val holder = PersistedOwnAd(placement.name, ad).toAdHolder()
                            adsCache.addAd(placement, holder, loadDurationMs)
                            persistOwnAd(placement, provider, ad, holder)
                            onProviderSuccess(attempt, provider)
                            notificationCenter().postNotificationName(NotificationCenter.adLoaded, placement)
                        }
                        is Result.Error -> {
                            // The error is tracked first, while the load start time still exists,
                            // then passed on with its own-ad error class to advance the waterfall.
                            val error = result.error
                            logD { "$source() | error | placement: $placement, error: $error" }
                            trackOwnAdFailure(
                                placement, provider, error.status.analyticsName(), analyticsDescription(error),
                                AdErrorClassifier.forOwn(error.status),
                                errorCode = error.code
                            )
                            onProviderError(attempt, provider, error.errorMessage, aec = AdErrorClassifier.forOwn(error.status))
                        }
                        else -> Unit
                    }
                },
                { throwable ->
                    logD { "$source() | throwable | placement: $placement, throwable: $throwable" }
                    // Unlike the success path, the throwable is logged before the token check, but
                    // only a still-valid attempt is tracked and advanced.
                    if (!isAttemptValid(attempt)) return@subscribeWithErrorHandle
                    trackOwnAdFailure(
                        placement, provider, throwable.javaClass.simpleName, throwable.message, AdErrorClass.UNKNOWN
                    )
                    onProviderError(attempt, provider, throwable.message)
                }
            )
            .autoDispose(subscriptions)
    }

    internal fun persistOwnAd(placement: AdPlacement, provider: AdsProvider, data: AdvertisementData, holder: AdHolder) {
        // Only Remote ads go into the reserve pool; Backfill ads are kept only in the cache.
        if (provider != AdsProvider.AdsProviderRemote) return
        // Stores the cache instance id with the record, or an empty string when the cache has
        // none, so restore can link the two later; nothing is logged when enqueue declines.
        if (!ownAdsPool.enqueue(PersistedOwnAd(placement.name, data, adsCache.instanceIdOf(holder) ?: ""))) return
        logD { "persistOwnAd() | stored | placement: $placement, viewKey: ${data.viewKey}, poolSize: ${ownAdsPool.size}" }
    }

    internal fun trackOwnAdLoad(viewKey: String, placement: AdPlacement, elapsedMs: Long?) {
        // The advertising id is sent only with user consent, and an empty id is sent as null.
        val advertisingId = getAdvertisingId()
        val (channelId, channelName) = AdChannelInfoResolver.resolve(placement, requestedForDialogIds[placement])
        ownAdsInteractor.trackLoad(viewKey, advertisingId, channelId, channelName, elapsedMs)
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle({ result ->
                logD { "trackOwnAdLoad() | result: $result" }
                // A rejected tracking response is reported, but never changes the load's outcome
                // or the cache.
                OwnAdTrackingIssues.reportIfRejected("own_ad_track_load_rejected", result, placement)
            })
            .autoDispose(subscriptions)
    }

    /**
     * Waits for a running iMe sign-in to end before loading from [provider].
     */
    private fun waitForAuthRun(attempt: WaterfallAttemptState, provider: AdsProvider) {
        logD { "waitForAuthRun() | the iMe sign-in is running | placement: ${attempt.placement}, provider: ${provider.rawName}, attemptToken: ${attempt.token}" }
        // Bound the wait: a stuck sign-in must not strand the waterfall.
        // On timeout the load goes on without waiting for the sign-in again.
        AuthHelper.awaitAuthRunEnd()
            .toSingleDefault(true)
            .timeout(
                20L, TimeUnit.SECONDS,
                schedulersProvider.computation(),
                Single.just(false)
            )
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle({ authRunEnded ->
                if (!isAttemptValid(attempt)) return@subscribeWithErrorHandle
                // The attempt may have moved to another provider while waiting; only one still
                // pointed at this provider resumes.
                if (attempt.currentProvider() == provider) {
                    loadForProvider(attempt, provider, waitForAuth = authRunEnded)
                }
            })
            .autoDispose(subscriptions)
    }

    private fun loadCasAd(attempt: WaterfallAttemptState, provider: AdsProvider) {
        val placement = attempt.placement
        // The debug block turns the CAS step into an ordinary provider error, so the waterfall
        // moves on.
        if (AdsManager.isCasBlocked) {
            onProviderError(attempt, provider, "CAS blocked by debug option")
            return
        }
        CasAdsManager.ensureInitialized(
            null,
            object : CasAdsManager.Listener {
                override fun onCasInitialized() {
                    // CAS init is asynchronous, so the attempt is checked again; a cancelled,
                    // replaced or advanced attempt leaves nothing to load.
                    if (!isAttemptOnProvider(attempt, provider)) {
                        val current = attempts[placement]
                        logD { "loadCasAd() | attempt invalidated after CAS init | placement: $placement, callbackToken: ${attempt.token}, currentToken: ${current?.token}, currentProvider: ${current?.currentProvider()?.rawName}" }
                        return
                    }
                    // Runs before obtainCasLoader, so a loader stuck on an old request is replaced
                    // instead of being adopted.
                    dropWedgedCasLoader(placement)
                    val loader = obtainCasLoader(placement)
                    // A null loader means no CAS unit id is set; this is tracked as a config error
                    // and the waterfall moves on.
                    if (loader == null) {
                        logD { "loadCasAd() | no cas unit id, trying next provider | placement: $placement" }
                        trackProviderFailure(
                            placement, provider, "no_placement_id"
                        )
                        onProviderError(
                            attempt = attempt,
                            provider = provider,
                            error = "No CAS unit ID",
                            aec = clientErrorClass("no_placement_id")
                        )
                        return
                    }

                    AnalyticsManager.trackEvent(
                        AnalyticsEvent.ThirdsPartAdsLoad(
                            placement = placement,
                            adsProvider = provider.rawName,
                            isVpnActive = DeviceHelper.isVpnActive(),
                            isNetworkAvailable = ApplicationLoader.isNetworkOnline()
                        )
                    )
                    AdsManager.loadAdsAttempts++
                    casAttemptTokens[placement] = attempt.token
                    // A request already running is adopted instead of starting a second one;
                    // casRequestStartTimes keeps its original stamp, so the duration covers the
                    // whole request.
                    if (loader.isLoading) {
                        logD { "loadCasAd() | adopted in-flight request | placement: $placement" }
                    } else {
                        // Stamp the CAS request start so the CAS load duration excludes earlier providers.
                        casRequestStartTimes[placement] = now()
                        loader.load()
                        logD { "loadCasAd() | started | placement: $placement, casUnitId: $CAS_UNIT_ID, attemptToken: ${attempt.token}" }
                    }
                }

                override fun onCasInitializationFailed(error: String?) {
                    logD { "loadCasAd() | CAS init failed | placement: $placement, error: $error" }
                    // An init failure for an attempt that has moved on is only logged, neither
                    // tracked nor counted.
                    if (!isAttemptOnProvider(attempt, provider)) return
                    trackProviderFailure(
                        placement, provider, "sdk_init_failed", error ?: "sdk_init_failed"
                    )
                    onProviderError(
                        attempt = attempt,
                        provider = provider,
                        error = error ?: "CAS init failed",
                        aec = clientErrorClass("sdk_init_failed")
                    )
                }
            },
            CasInitSource.LEGACY_LOAD
        )
    }

    /** Drops a per-placement CAS loader whose request has gone unanswered for too long. */
    private fun dropWedgedCasLoader(placement: AdPlacement) {
        val casLoader = adPlacementLoaders[placement]?.casLoader ?: return
        if (!casLoader.isLoading) return
        // Without a request stamp the loader is kept, since its age cannot be told.
        val requestStartedAt = casRequestStartTimes[placement] ?: return
        val requestAgeMs = now() - requestStartedAt
        // 180_000 ms is three minutes; a request sent 200 s ago has age 200000 ms and is dropped,
        // one sent 60 s ago is kept and adopted.
        if (requestAgeMs < 180_000L) return
        logD { "dropWedgedCasLoader() | previous request never answered | placement: $placement, requestAgeMs: $requestAgeMs" }
        // Removed from the map before cancel, so obtainCasLoader builds a new loader in the same
        // init callback.
        adPlacementLoaders.remove(placement)?.cancel()
        casRequestStartTimes.remove(placement)
    }

    private fun obtainCasLoader(placement: AdPlacement): CASNativeLoader? {
        // An existing loader is reused whatever its state, which is how loadCasAd can adopt a
        // running request.
        adPlacementLoaders[placement]?.casLoader?.let { return it }
        if (CAS_UNIT_ID.isBlank()) return null
        // The callback is bound to this placement for the loader's whole life, so every fill it
        // reports is attributed here.
        val loader = CASNativeLoader(context.applicationContext, CAS_UNIT_ID, createCasNativeCallback(placement))
        loader.setStartVideoMuted(true)
        adPlacementLoaders[placement] = AdLoaderWrapper(loader)
        logD { "obtainCasLoader() | created | placement: $placement" }
        return loader
    }

    private fun isCasResponseCurrent(placement: AdPlacement): Boolean {
        val attempt = attempts[placement] ?: return false
        val casToken = casAttemptTokens[placement] ?: return false
        // Requires both the same token and that the attempt is still on CAS; a fill that arrives
        // after the waterfall moved to Backfill is treated as retired.
        return attempt.token == casToken && attempt.currentProvider() == AdsProvider.AdsProviderCas
    }

    private fun createCasNativeCallback(placement: AdPlacement): NativeAdContentCallback =
        object : NativeAdContentCallback() {
            override fun onNativeAdLoaded(content: NativeAdContent, contentInfo: AdContentInfo) {
                val isCurrent = isCasResponseCurrent(placement)
                logD {
                    "(CAS) onNativeAdLoaded() | placement: $placement, isCurrent: $isCurrent, network: ${contentInfo.sourceName}, revenue: ${contentInfo.revenue}, headline: ${content.headline}, body: ${content.body}, advertiser: ${content.advertiser}, adLabel: ${content.adLabel}, callToAction: ${content.callToAction}, hasAdChoices: ${content.hasAdChoices}, hasImageContent: ${content.hasImageContent}, hasVideoContent: ${content.hasVideoContent}, icon: ${content.icon}, iconUri: ${content.iconUri}, mediaImage: ${content.mediaImage}, mediaImageUri: ${content.mediaImageUri}, price: ${content.price}, isExpired: ${content.isExpired}, reviewCount: ${content.reviewCount}, store: ${content.store}, starRating: ${content.starRating}, contentInfo.placement: ${content.contentInfo.placement}, contentInfo.sourceName: ${content.contentInfo.sourceName}, contentInfo.revenue: ${content.contentInfo.revenue}, contentInfo.format: ${content.contentInfo.format}, contentInfo.revenueTotal: ${content.contentInfo.revenueTotal}, contentInfo.creativeId: ${content.contentInfo.creativeId}, loadedCount: ${adsCache.getLoadedAdCount(placement)}"
                }

                val provider = AdsProvider.AdsProviderCas
                // Tracked whether or not the attempt is still current; only the cache write is gated.
                AnalyticsManager.trackEvent(
                    AnalyticsEvent.ThirdsPartAdsLoaded(
                        placement = placement,
                        adsProvider = provider.rawName,
                        isVpnActive = DeviceHelper.isVpnActive(),
                        isNetworkAvailable = ApplicationLoader.isNetworkOnline(),
                        loadDurationMs = getCasLoadDurationMs(placement),
                        isOpened = AdsPlacementVisibility.isOpened(placement, requestedForDialogIds[placement]),
                        isRetired = !isCurrent,
                        adNetwork = contentInfo.sourceName
                    )
                )

                // A retired fill is never passed to the waterfall; it is destroyed unless
                // cacheStaleAdIfPossible can keep it.
                if (!isCurrent) {
                    val holder = AdHolder(content, contentInfo)
                    // A late fill for a retired attempt is still cached when a slot is free.
                    if (content.isExpired) {
                        // Expired content is tracked with CAS only as fallback provider, then
                        // destroyed so the SDK releases it.
                        trackDroppedOnLoad(placement, null, provider, AdOutcomeReason.EXPIRED_SDK)
                        content.destroy()
                    } else {
                        if (!cacheStaleAdIfPossible(
                                placement,
                                holder
                            )
                        ) content.destroy()
                    }
                    return
                }

                // Cannot be null: isCurrent already required an attempt for this placement.
                val attempt = requireNotNull(attempts[placement])
                AdsManager.loadAdsSuccessfullAttempts++
                if (isAdsCompletelyOff()) {
                    logD { "(CAS) onNativeAdLoaded() | early return without adding to cache | placement: $placement" }
                    trackDroppedOnLoad(placement, provider, provider, AdOutcomeReason.DROPPED_ADS_OFF)
                    content.destroy()
                    setAdLoadingState(false, placement)
                    attempts.remove(placement)
                    return
                }

                adsCache.addAd(
                    placement,
                    AdHolder(content, contentInfo),
                    getCasLoadDurationMs(placement)
                )
                // The cache write comes before onProviderSuccess, and the adLoaded post after it,
                // so observers find the ad and an idle placement.
                onProviderSuccess(attempt, provider)
                notificationCenter().postNotificationName(NotificationCenter.adLoaded, placement)
            }

            override fun onNativeAdFailedToLoad(error: AdError) {
                val isCurrent = isCasResponseCurrent(placement)
                // Expired errors are logged only as warnings; all errors, expired included, are
                // still tracked and counted below.
                if (error == AdError.EXPIRED) {
                    logW { "(CAS) onNativeAdFailedToLoad() | placement: $placement, isCurrent: $isCurrent, error: $error" }
                } else {
                    val aec = AdErrorClassifier.forCas(error.code)
                    when (aec) {
                        // No-fill and network errors are normal demand outcomes, so they log as
                        // warnings only.
                        AdErrorClass.NO_FILL, AdErrorClass.NETWORK -> {
                            logW { "(CAS) onNativeAdFailedToLoad() | placement: $placement, isCurrent: $isCurrent, error: $error" }
                        }
                        AdErrorClass.CONFIG -> {
                            // Code/config problem, not demand: worth a Sentry issue.
                            logE { "(CAS) onNativeAdFailedToLoad() | placement: $placement, isCurrent: $isCurrent, error: $error" }
                            SentryHelper.captureIssue(
                                "cas_load_config_error",
                                "CAS refused to load: SDK or ad unit is misconfigured",
                                mapOf("cas_error_code" to error.code.toString(), "cas_error" to error.message),
                                level = SentryLevel.WARNING
                            )
                        }
                        else -> {
                            logE { "(CAS) onNativeAdFailedToLoad() | placement: $placement, isCurrent: $isCurrent, error: $error" }
                        }
                    }
                }
                // Tracked whether or not the attempt is still current.
                AnalyticsManager.trackEvent(
                    AnalyticsEvent.ThirdsPartAdsError(
                        placement = placement,
                        isVpnActive = DeviceHelper.isVpnActive(),
                        isNetworkAvailable = ApplicationLoader.isNetworkOnline(),
                        errorCode = error.code,
                        errorMessage = error.message,
                        adsProvider = AdsProvider.AdsProviderCas.rawName,
                        errorClass = AdErrorClassifier.forCas(error.code),
                        loadDurationMs = getCasLoadDurationMs(placement),
                        isRetired = !isCurrent
                    )
                )
                // Provider health is marked even for a retired request, since it still reflects
                // how CAS is answering.
                NetHealthAdsRegistry.markLoadError(
                    AdsProvider.AdsProviderCas,
                    AdErrorClassifier.forCas(error.code)
                )

                // Only the current attempt advances the waterfall; a retired failure stops after
                // tracking.
                if (!isCurrent) return

                val attempt = requireNotNull(attempts[placement])
                val provider = AdsProvider.AdsProviderCas
                // The CAS error class decides how this failure weighs on the CAS pause before the
                // next provider is tried.
                onProviderError(attempt, provider, error.message, aec = AdErrorClassifier.forCas(error.code))
            }

            override fun onNativeAdFailedToShow(content: NativeAdContent, error: AdError) {
                // Show failures are reported and retired the same way as for pool ads, with this
                // loader's placement as fallback attribution.
                reportCasNativeShowFailure(placement, content, error)
                AdsManager.retireFailedCasAd(content, showFailureOutcome(error))
            }

            override fun onNativeAdClicked(content: NativeAdContent, contentInfo: AdContentInfo) {
                reportCasNativeClick(placement, content, contentInfo)
            }
        }

    private fun reportCasNativeClick(
        placement: AdPlacement,
        content: NativeAdContent,
        contentInfo: AdContentInfo,
    ) {
        val holder = AdHolder(content, contentInfo)
        // An ad loaded for one placement may be shown in another, so the rendered placement wins
        // for attribution.
        val renderedPlacement = AdsManager.placementOfRendered(holder) ?: placement
        logD { "(CAS) onNativeAdClicked() | placement: $renderedPlacement, loadedFor: $placement, network: ${contentInfo.sourceName}" }
        // The app-open manager hears of every click, even ones AdsManager does not accept for
        // tracking below.
        AppOpenAdManager.onExternalAdClicked()
        // Click analytics are sent only when AdsManager accepts the click, with visibility time
        // and peak view percent from its viewability record.
        if (AdsManager.acceptNativeAdClick()) {
            val viewability = AdsManager.getAdVisibility(renderedPlacement, holder)
            AnalyticsManager.trackEvent(
                AnalyticsEvent.ThirdsPartAdsClick(
                    placement = renderedPlacement,
                    adsProvider = AdsProvider.AdsProviderCas.rawName,
                    adKind = "native",
                    adNetwork = contentInfo.sourceName,
                    visibleMs = viewability?.visibleMsTotal,
                    viewPct = viewability?.maxVisiblePercent()
                )
            )
        }
    }

    private fun reportCasNativeShowFailure(
        placement: AdPlacement,
        content: NativeAdContent,
        error: AdError,
    ) {
        val contentInfo = content.contentInfo
        val holder = AdHolder(content, contentInfo)
        val renderedPlacement = AdsManager.placementOfRendered(holder) ?: placement
        // Age is bucketed so Sentry groups issues by ranges, not by exact milliseconds.
        val age = ageBucket(adsCache.ageMsOf(holder))
        // Campaign time left is only known for ads that register views once.
        val campaignLeft = if (holder.registersViewsOnce) {
            campaignBucket(MaticooCampaign.secondsLeft(content, System.currentTimeMillis()))
        } else {
            null
        }
        logW { "(CAS) onNativeAdFailedToShow() | placement: $renderedPlacement, loadedFor: $placement, network: ${contentInfo.sourceName}, error: $error, age: $age, campaignLeft: $campaignLeft" }
        // Expired ads and error code 13 are not reported to Sentry.
        if (error == AdError.EXPIRED) return
        if (error.code == 13) return
        // Tags carry buckets and the error code, and campaign time left is added only when it was
        // computed.
        SentryHelper.captureIssue(
            "cas_native_show_failed",
            "A loaded CAS native ad failed to show",
            buildMap {
                put("placement", renderedPlacement.name)
                put("ad_source", contentInfo.sourceName)
                put("cas_error_code", error.code.toString())
                put("cas_error", error.message)
                put("age_bucket", age)
                campaignLeft?.let { put("campaign_left", it) }
            },
            level = SentryLevel.WARNING
        )
    }

    /**
     * Same mapping for pool and placement ads, so retire outcomes stay comparable.
     */
    private fun showFailureOutcome(error: AdError): AdOutcomeReason =
        if (error == AdError.EXPIRED) AdOutcomeReason.EXPIRED_SDK else AdOutcomeReason.SHOW_FAILED

    /**
     * Lower bounds inclusive, upper exclusive: an ad 7 minutes old has 420000 ms, not under 300000
     * but under 900000, so it falls into 5_15m; exactly 60 minutes gives over_60m.
     */
    private fun ageBucket(ageMs: Long?): String = when {
        ageMs == null -> "unknown"
        ageMs < TimeUnit.MINUTES.toMillis(1) -> "under_1m"
        ageMs < TimeUnit.MINUTES.toMillis(5) -> "1_5m"
        ageMs < TimeUnit.MINUTES.toMillis(15) -> "5_15m"
        ageMs < TimeUnit.MINUTES.toMillis(30) -> "15_30m"
        ageMs < TimeUnit.MINUTES.toMillis(60) -> "30_60m"
        else -> "over_60m"
    }

    /**
     * Zero or negative time left means expired; 120 seconds left gives under_5m, 600 gives 5_30m,
     * and 1800 gives over_30m.
     */
    private fun campaignBucket(secondsLeft: Long?): String = when {
        secondsLeft == null -> "unknown"
        secondsLeft <= 0 -> "expired"
        secondsLeft < TimeUnit.MINUTES.toSeconds(5) -> "under_5m"
        secondsLeft < TimeUnit.MINUTES.toSeconds(30) -> "5_30m"
        else -> "over_30m"
    }

    /**
     * Valid only while the stored attempt for the placement carries the same token, so callbacks
     * of a removed or replaced attempt are ignored.
     */
    internal fun isAttemptValid(attempt: WaterfallAttemptState): Boolean {
        val current = attempts[attempt.placement] ?: return false
        return current.token == attempt.token
    }

    /**
     * Stricter than isAttemptValid: the attempt must also still be on this provider, which matters
     * after asynchronous CAS init.
     */
    private fun isAttemptOnProvider(attempt: WaterfallAttemptState, provider: AdsProvider): Boolean =
        isAttemptValid(attempt) && attempts[attempt.placement]?.currentProvider() == provider

    internal fun onProviderSuccess(attempt: WaterfallAttemptState, provider: AdsProvider) {
        val placement = attempt.placement
        logD { "onProviderSuccess() | placement: $placement, attemptToken: ${attempt.token}, provider: ${provider.rawName}" }
        // Success is reported to the waterfall and health registry before the attempt is dropped,
        // so the provider's error verdict is updated.
        AdsProviderWaterfall.onLoadSuccess(provider, adsPreferenceHelper)
        NetHealthAdsRegistry.markLoadSuccess(provider)
        setAdLoadingState(false, placement)
        attempts.remove(placement)
    }

    internal fun onProviderError(
        attempt: WaterfallAttemptState,
        provider: AdsProvider,
        error: String?,
        shouldCountVerdict: Boolean = true,
        aec: AdErrorClass = AdErrorClass.UNKNOWN,
    ) {
        val placement = attempt.placement
        // A stale callback must not touch the loading state, which may belong to a newer attempt.
        if (!isAttemptValid(attempt)) {
            logD { "onProviderError() | attempt invalidated, ignoring | placement: $placement, provider: ${provider.rawName}, callbackToken: ${attempt.token}, currentToken: ${attempts[placement]?.token}" }
            return
        }

        // Cleared before the next provider starts; loadForProvider marks it loading again with a
        // fresh stamp and watchdog.
        setAdLoadingState(false, placement)
        // Offline, walking through the remaining providers is futile: stop the attempt.
        if (!ApplicationLoader.isNetworkOnline()) {
            logD { "onProviderError() | offline, stopping attempt | placement: $placement, provider: ${provider.rawName}" }
            attempts.remove(placement)
            return
        }

        // shouldCountVerdict=false leaves the provider's waterfall verdict untouched.
        if (shouldCountVerdict) {
            AdsProviderWaterfall.onLoadError(provider, adsConfig, adsPreferenceHelper, aec)
        }

        // The waterfall picks the next untried provider of this attempt; null means all were
        // tried.
        val nextProvider = AdsProviderWaterfall.nextProvider(attempt)
        logD { "onProviderError() | placement: $placement, attemptToken: ${attempt.token}, failedProvider: ${provider.rawName}, error: $error, nextProvider: ${nextProvider?.rawName}, tried: ${attempt.attemptedProvidersCount}/${attempt.providers.size}" }
        if (nextProvider != null) {
            loadForProvider(attempt, nextProvider)
            return
        }
        logD { "onProviderError() | all providers exhausted | placement: $placement" }
        // The exhaustion toast shows only when the debug tracking option is on.
        if (adsPreferenceHelper.isAdTrackingToastEnabled) toast(
            resourceManager.getString(R.string.debug_option_ad_providers_exhausted, placement.name)
        )
        // The placement is already idle from above, so removing the attempt lets the next loadAd
        // start fresh.
        attempts.remove(placement)
    }

    private fun trackLoadCancelled(placement: AdPlacement, provider: AdsProvider?, reason: String) {
        if (placement in casPoolWaits) return // a CAS pool wait is not a running provider load
        trackProviderFailure(placement, provider, "load_cancelled", reason)
    }

    private fun trackProviderFailure(
        placement: AdPlacement,
        provider: AdsProvider?,
        reason: String,
        message: String? = reason,
    ) {
        // Health is marked only when the provider is known; the analytics event falls back to the
        // placement's analytics provider.
        provider?.let { NetHealthAdsRegistry.markLoadError(it, clientErrorClass(reason)) }
        AnalyticsManager.trackEvent(
            AnalyticsEvent.ThirdsPartAdsError(
                placement = placement,
                isVpnActive = DeviceHelper.isVpnActive(),
                isNetworkAvailable = ApplicationLoader.isNetworkOnline(),
                errorCode = null,
                errorMessage = message,
                adsProvider = provider?.rawName ?: getProviderForAnalytics(placement),
                errorClass = clientErrorClass(reason),
                loadDurationMs = getLoadDurationMs(placement),
                errorClientReason = reason
            )
        )
    }

    /**
     * isStale skips the health mark, so a late or retired failure does not count against the
     * provider; the default duration is read at call time, before onProviderError clears the start
     * stamp.
     */
    internal fun trackOwnAdFailure(
        placement: AdPlacement,
        provider: AdsProvider,
        reason: String,
        message: String?,
        aec: AdErrorClass,
        isStale: Boolean = false,
        errorCode: String? = null,
        loadDurationMs: Long? = getLoadDurationMs(placement),
    ) {
        if (!isStale) {
            NetHealthAdsRegistry.markLoadError(provider, aec)
        }
        AnalyticsManager.trackEvent(
            AnalyticsEvent.ThirdsPartAdsError(
                placement = placement,
                isVpnActive = DeviceHelper.isVpnActive(),
                isNetworkAvailable = ApplicationLoader.isNetworkOnline(),
                errorCode = errorCode,
                errorMessage = message,
                adsProvider = provider.rawName,
                errorClass = aec,
                loadDurationMs = loadDurationMs,
                errorClientReason = reason,
                isRetired = isStale
            )
        )
    }

    /** The error message (at most 100 chars) when it says anything, otherwise the status name. */
    internal fun analyticsDescription(model: ErrorModel): String =
        model.errorMessage
            ?.takeUnless { it.isBlank() || it == "null" }
            ?.take(100)
            ?: model.status.analyticsName()

    /** Maps a client-side failure reason to its error class. */
    private fun clientErrorClass(reason: String): AdErrorClass = when (reason) {
        "load_cancelled" -> AdErrorClass.CLIENT_CANCEL
        "loading_timeout" -> AdErrorClass.CLIENT_TIMEOUT
        "no_placement_id",
        "sdk_init_failed" -> AdErrorClass.CONFIG
        else -> AdErrorClass.UNKNOWN
    }

    /**
     * Returns null without consent or for an empty id, so tracking never sends an empty string.
     */
    private fun getAdvertisingId(): String? {
        if (!AdsManager.isUserConsentAccepted) return null
        val adId = adIdProvider.getAdId()
        return if (adId.isEmpty()) null else adId
    }

    /**
     * Returns the current ad loading state for the specified placement.
     * true - loading started
     * false - loading ended
     */
    fun getLoadingAdState(placement: AdPlacement): Boolean {
        return adLoadingState[placement] == true
    }

    /**
     * Returns only the placement's own loader, unlike getLoader, which can fall back to the pool
     * wrapper.
     */
    private fun getThirdPartyAdLoader(placement: AdPlacement): AdLoaderWrapper? {
        return adPlacementLoaders[placement]
    }

    /**
     * The placement's loader wins; the pool wrapper is returned only with core v2 on, otherwise
     * null.
     */
    fun getLoader(placement: AdPlacement): AdLoaderWrapper? {
        val placementLoader = adPlacementLoaders[placement]
        if (placementLoader != null) return placementLoader
        if (adsConfig.isAdsCoreV2Enabled) return casPoolLoaderWrapper
        return null
    }

    private fun rememberRequestedForDialogId(placement: AdPlacement, dialogId: Long) {
        // Only chat-type placements and the video overlay keep a requested dialog.
        if (placement !in CHAT_PLACEMENTS && placement != AdPlacement.VIDEO_OVERLAY) return
        // -1 means the caller passed no dialog, so the currently opened video or chat dialog is
        // used instead.
        val resolved = dialogId.takeIf { it != -1L }
            ?: if (placement == AdPlacement.VIDEO_OVERLAY) {
                AdsPlacementVisibility.getOpenedVideoDialogId()
            } else {
                AdsPlacementVisibility.getOpenedChatDialogId()
            }
        // A null result removes the old entry, so analytics never pair this load with a dialog
        // from an earlier one.
        if (resolved == null) requestedForDialogIds.remove(placement) else requestedForDialogIds[placement] = resolved
    }

    /**
     * Checks [time] against the show interval configured for [placement].
     */
    fun isAdReadyToShow(time: Long, placement: AdPlacement): Boolean {
        // The wait interval differs in no-limits mode, and time passes if that many seconds have
        // safely elapsed since it.
        val timeToWait = adsConfig.getTimeInterval(placement, isNoLimits())
        return timeToWait.isSafeSecondsAgo(time)
    }

    fun schedulePrewarmForAllPlacements() {
        if (!adsConfig.isPrewarmEnabled) {
            logD { "schedulePrewarmForAllPlacements() | prewarm disabled by config" }
            return
        }
        // The pool is warmed once here, then each prewarm placement gets its own timed load.
        casPoolWarmer.warmUp()
        adsConfig.prewarmPlacements.forEach { schedulePrewarmIfNeeded(it) }
    }

    /** Schedules a load for [placement] the configured lead time before it may show an ad again. */
    fun schedulePrewarmIfNeeded(placement: AdPlacement) {
        // Rescheduling replaces the pending prewarm, so each placement has at most one.
        if (!adsConfig.isPrewarmEnabled || placement !in adsConfig.prewarmPlacements) return
        cancelPrewarm(placement)
        val leadMs = TimeUnit.SECONDS.toMillis(adsConfig.prewarmLeadSeconds.toLong())
        // For example, 60000 ms left until the placement may show with a 10 s lead gives a 50000
        // ms delay; a lead longer than the time left is clamped to 0 and runs at once.
        val delayMs = (AdsManager.getTimeUntilCanShowAdForPlacementMs(placement) - leadMs).coerceAtLeast(0L)
        // The runnable removes its own entry and rechecks canPrewarm at fire time, since limits,
        // premium state or the cache may have changed while it waited.
        val runnable = Runnable {
            prewarmRunnables.remove(placement)
            if (canPrewarm(placement)) {
                logD { "schedulePrewarmIfNeeded() | fire | placement: $placement" }
                loadAd(placement)
            }
        }
        prewarmRunnables[placement] = runnable
        AndroidUtilities.runOnUIThread(runnable, delayMs)
    }

    private fun cancelPrewarm(placement: AdPlacement) {
        val runnable = prewarmRunnables.remove(placement) ?: return
        AndroidUtilities.cancelRunOnUIThread(runnable)
    }

    private fun isAppInBackground(): Boolean {
        val detector = ForegroundDetector.getInstance()
        // Without a detector the app counts as in the foreground, so loads are not blocked.
        return detector != null && !detector.isForeground
    }

    /**
     * Requires a free slot and no running load, so a prewarm never replaces or duplicates a load.
     */
    private fun canPrewarm(placement: AdPlacement): Boolean =
        adsConfig.isPrewarmEnabled &&
                placement in adsConfig.prewarmPlacements &&
                !AdsManager.isStopped &&
                !isAppInBackground() &&
                !ForkPremiumHelper.hasAnySubscription() &&
                adsConfig.isPlacementEnabled(placement) &&
                !AdsManager.isDailyLimitForPlacementExceeded(placement) &&
                adsCache.isSlotEmptyForLoading(placement) &&
                adLoadingState[placement] != true

    /** Caches a fill that arrived for a retired attempt when ads are on and a slot is free. */
    private fun cacheStaleAdIfPossible(placement: AdPlacement, holder: AdHolder): Boolean {
        // Two slot checks: a free slot for this holder in the cache, and the loaded count under
        // maxLoadedAds; either failing drops the ad.
        val reason = when {
            isAdsCompletelyOff() -> AdOutcomeReason.DROPPED_ADS_OFF
            !adsCache.hasFreeSlotFor(placement, holder) -> AdOutcomeReason.DROPPED_NO_SLOT
            adsCache.getLoadedSlotCount(placement) >= adsConfig.maxLoadedAds -> AdOutcomeReason.DROPPED_NO_SLOT
            else -> null
        }
        logD { "cacheStaleAdIfPossible() | ${reason?.rawName ?: "salvaged"} | placement: $placement, provider: ${holder.provider?.rawName}" }
        if (reason != null) {
            // Tracked with the holder's own provider and no fallback, so an ad with no provider is
            // reported as unknown.
            trackDroppedOnLoad(placement, holder.provider, null, reason, holder.casContentInfo?.sourceName)
            return false
        }
        adsCache.addAd(
            placement,
            holder,
            getCasLoadDurationMs(placement)
        )
        // The salvaged ad is announced like a normal fill, but the waterfall is left untouched.
        notificationCenter().postNotificationName(NotificationCenter.adLoaded, placement)
        return true
    }

    /**
     * Returns the most appropriate provider to use in analytics.
     *
     * If an ad is currently loading for [placement], that is the provider of the active attempt,
     * or CAS while the placement waits on the CAS pool.
     *
     * Otherwise falls back to the first configured provider, and to `"unknown"` when none is
     * configured.
     */
    fun getProviderForAnalytics(placement: AdPlacement): String {
        return activeProviderOf(placement)?.rawName ?: adsConfig.adsProviders.firstOrNull()?.rawName ?: "unknown"
    }

    /** The provider serving [placement] right now: CAS during a CAS pool wait, otherwise the
     * active waterfall attempt's provider. Null = nothing loading. */
    private fun activeProviderOf(placement: AdPlacement): AdsProvider? =
        if (placement in casPoolWaits) AdsProvider.AdsProviderCas else attempts[placement]?.currentProvider()

    /**
     * Returns only the provider that is active for the current in-flight attempt.
     *
     * Unlike [getProviderForAnalytics], this has no fallback to configured providers.
     *
     * Returns `"none"` if no attempt is running for this placement.
     */
    fun getActiveProviderForAnalytics(placement: AdPlacement): String =
        activeProviderOf(placement)?.rawName ?: "none"

    /**
     * Returns the best provider name for events triggered from an already shown [adHolder].
     */
    fun getProviderForAnalytics(adHolder: AdHolder): String {
        // Uses the provider stored on the holder, so it stays correct after the loader's attempt
        // for that placement has ended.
        return adHolder.provider?.rawName ?: "unknown"
    }

    /**
     * Setting false is the one place that tears down a placement's start stamp, watchdog and pool
     * wait; setting true arms nothing, so callers stamp the start and arm the watchdog themselves.
     */
    internal fun setAdLoadingState(value: Boolean, placement: AdPlacement) {
        adLoadingState[placement] = value
        if (!value) {
            loadingStartTimes.remove(placement)
            cancelLoadTimeout(placement)
            cancelCasPoolWait(placement)
        }
    }

    /**
     * The timeout comes from config per provider, in seconds; a null provider is passed through
     * for config to decide.
     */
    private fun loadTimeoutMs(provider: AdsProvider?) =
        adsConfig.getLoadTimeoutSeconds(provider) * 1000L

    private fun cancelLoadTimeout(placement: AdPlacement) {
        val runnable = loadTimeoutRunnables.remove(placement) ?: return
        AndroidUtilities.cancelRunOnUIThread(runnable)
    }

    /**
     * Null when the placement is not loading, so events after the state is cleared carry no
     * duration.
     */
    internal fun getLoadDurationMs(placement: AdPlacement): Long? {
        val startedAt = loadingStartTimes[placement] ?: return null
        return now() - startedAt
    }

    /** CAS latency from the CAS request stamp, falling back to the placement's load start. */
    private fun getCasLoadDurationMs(placement: AdPlacement): Long? {
        // Clamped at zero, so a clock step back never yields a negative duration.
        val startedAt = casRequestStartTimes[placement] ?: loadingStartTimes[placement] ?: return null
        return (now() - startedAt).coerceAtLeast(0L)
    }

    internal fun trackDroppedOnLoad(
        placement: AdPlacement,
        provider: AdsProvider?,
        fallbackProvider: AdsProvider?,
        reason: AdOutcomeReason,
        adNetwork: String? = null,
    ) {
        // Provider falls back to fallbackProvider and then to the literal unknown; the fixed 0L
        // and false mark an outcome that was never shown.
        AdsFunnelTracker.track(
            AnalyticsEvent.AdOutcome(
                placement,
                provider?.rawName ?: fallbackProvider?.rawName ?: "unknown",
                reason,
                0L,
                false,
                adNetwork = adNetwork
            )
        )
    }

    fun onCasPoolServed(placement: AdPlacement) {
        // Reported first, whether or not the placement was waiting, so the announcement record
        // knows the pool served it.
        casPoolReadyAnnouncements.onServed(placement)
        if (placement !in casPoolWaits) {
            // When not parked, the flag makes loadForProvider finish the attempt instead of
            // running Backfill later.
            attempts[placement]?.isCasPoolServed = true
            return
        }
        logD { "WF2_CAS_POOL_WAIT_SERVED | placement=${placement.name}, token=${attempts[placement]?.token}, waitedMs=${getLoadDurationMs(placement)}" }
        casPoolWaiters.remove(placement)
        // A parked placement that got a pool ad ends its attempt; finishAttempt also cancels the
        // wait runnable through setAdLoadingState.
        finishAttempt(placement)
    }

    fun onOwnAdShown(adHolder: AdHolder) {
        // Only own ads with a viewKey are looked up, and nothing is logged when the pool had no
        // such entry.
        val viewKey = adHolder.ownAd?.assets?.data?.viewKey ?: return
        if (ownAdsPool.remove(viewKey) == null) return
        logD { "onOwnAdShown() | spent | viewKey: $viewKey, poolSize: ${ownAdsPool.size}" }
    }

    /**
     * Restores the persisted own ads into the cache, one head per group, and returns the instance
     * ids of the records that are no longer valid.
     */
    fun restorePersistedOwnAds(): Set<String> {
        val staleInstanceIds = linkedSetOf<String>()
        // Restore keeps the records the predicate accepts; rejected records that carry a cache
        // instance id are collected as stale for the caller.
        val restored = ownAdsPool.restore { record ->
            val isValid = adsCache.isOwnAdStillValid(record.toAdHolder())
            if (!isValid && record.instanceId.isNotBlank()) {
                staleInstanceIds.add(record.instanceId)
            }
            isValid
        }
        if (restored.isNotEmpty()) {
            // Only the head record of each group goes back into the cache; the others have their
            // cache record voided and their instance id cleared, so they wait in the reserve
            // without a slot.
            val heads = ownAdsPool.headsPerGroup().toSet()
            for (ad in restored) {
                val placement = ad.placementOrNull() ?: continue
                if (ad !in heads) {
                    adsCache.voidRestoredOwnAdRecord(ad.instanceId)
                    ownAdsPool.updateInstanceId(ad.data.viewKey, "")
                    continue
                }
                val holder = ad.toAdHolder()
                logD { "restorePersistedOwnAds() | placement: $placement, viewKey: ${ad.data.viewKey}" }
                adsCache.addRestoredOwnAd(placement, holder, ad.instanceId)
                // The record's instance id is updated to the one the cache now gives the holder,
                // keeping reserve and cache linked.
                ownAdsPool.updateInstanceId(ad.data.viewKey, adsCache.instanceIdOf(holder) ?: "")
                notificationCenter().postNotificationName(NotificationCenter.adLoaded, placement)
            }
        }
        return staleInstanceIds
    }

    private fun shouldWaitForCasPool(attempt: WaterfallAttemptState): Boolean {
        // Waiting only makes sense while CAS is in this attempt, no earlier wait ended for it, the
        // warmer may run and the device is online.
        return adsConfig.isAdsCoreV2Enabled &&
                AdsProvider.AdsProviderCas in attempt.providers &&
                !attempt.isCasPoolWaitDone &&
                casPoolListener.canWarm() &&
                ApplicationLoader.isNetworkOnline()
    }

    fun promoteOwnReserveForSlot(placement: AdPlacement): AdHolder? {
        if (!adsConfig.isOwnFirst) return null
        // A promotion uses up a reserve ad, so a refill is tried right after.
        return promoteOwnReserveInto(placement)?.also { refillOwnPoolIfNeeded(placement) }
    }

    fun peekOwnReserveForSlot(placement: AdPlacement): AdHolder? {
        if (!adsConfig.isOwnFirst) return null
        // Peeks without adding to the cache or changing the reserve.
        return nextOwnReserve(placement)?.toAdHolder()
    }

    private fun promoteOwnReserveInto(placement: AdPlacement): AdHolder? {
        // The own-ad debug block also blocks promotion from the reserve.
        if (AdsManager.isOwnAdBlocked) return null
        val ad = nextOwnReserve(placement) ?: return null
        val holder = ad.toAdHolder()
        logD { "promoteOwnReserve() | placement: $placement, storedPlacement: ${ad.placement}, viewKey: ${ad.data.viewKey}" }
        adsCache.addRestoredOwnAd(placement, holder, ad.instanceId)
        ownAdsPool.updateInstanceId(ad.data.viewKey, adsCache.instanceIdOf(holder) ?: "")
        return holder
    }

    /**
     * Hands the pool two checks per record: whether it is still valid, and whether its viewKey is
     * already cached.
     */
    private fun nextOwnReserve(placement: AdPlacement): PersistedOwnAd? =
        ownAdsPool.nextForPromotion(
            placement,
            { record -> adsCache.isOwnAdStillValid(record.toAdHolder()) },
            { record -> adsCache.isOwnAdCached(record.data.viewKey) }
        )

    private fun promoteFromPool(
        attempt: WaterfallAttemptState,
        provider: AdsProvider,
    ): Boolean {
        val placement = attempt.placement
        // Without a usable reserve ad the caller falls back to a network fetch.
        promoteOwnReserveInto(placement) ?: return false

        // A promoted reserve ad counts as one successful load.
        AdsManager.loadAdsAttempts++
        AdsManager.loadAdsSuccessfullAttempts++
        onProviderSuccess(attempt, provider)
        // Announced after onProviderSuccess, so an observer sees an idle placement, and through
        // announceFromPool so it cannot re-enter loadAd for it.
        announceFromPool(placement)
        refillOwnPoolIfNeeded(placement)
        return true
    }

    private fun announceFromPool(placement: AdPlacement) {
        // add returns false when the placement is already announcing; only the outermost call
        // removes it, and finally does so even if an observer throws.
        val added = placementsAnnouncingFromPool.add(placement)
        try {
            notificationCenter().postNotificationName(NotificationCenter.adLoaded, placement)
        } finally {
            if (added) placementsAnnouncingFromPool.remove(placement)
        }
    }

    private fun announcePoolReady(attempt: WaterfallAttemptState) {
        val placement = attempt.placement
        // A held announcement is only logged; the attempt was already finished by the caller
        // either way.
        if (!casPoolReadyAnnouncements.tryTell(placement)) {
            logD { "WF2_CAS_POOL_READY_HELD | placement=${placement.name}, token=${attempt.token}, toldAgoMs=${casPoolReadyAnnouncements.sinceLastTellMs(placement)}" }
            return
        }
        announceFromPool(placement)
    }

    fun refillOwnPoolIfNeeded(placement: AdPlacement) {
        // Runs only when no refill is in flight, the cooldown has passed, the reserve has room,
        // the placement may load, and no Remote waterfall load is running, so two own-ad requests
        // never overlap.
        if (!isOwnPoolRefillInFlight &&
            now() >= ownPoolRefillBlockedUntilMs &&
            ownAdsPool.hasRoom() &&
            canRefillOwnPool(placement) &&
            !isOwnLoadInFlight()
        ) {
            refillOwnPool(placement)
        }
    }

    /**
     * A Remote attempt counts only while the placement is actually loading, not while it sits
     * between providers.
     */
    private fun isOwnLoadInFlight(): Boolean =
        attempts.values.any { attempt ->
            attempt.currentProvider() == AdsProvider.AdsProviderRemote && adLoadingState[attempt.placement] == true
        }

    private fun canRefillOwnPool(placement: AdPlacement): Boolean =
        !AdsManager.isStopped &&
                !AuthHelper.isAuthProcessing() &&
                !isAppInBackground() &&
                !ForkPremiumHelper.hasAnySubscription() &&
                !AdsManager.isOwnAdBlocked &&
                AdsProvider.AdsProviderRemote in adsConfig.adsProviders &&
                !needStopHandlingAds(placement) &&
                !AdsManager.isDailyLimitForPlacementExceeded(placement)

    /** Fetches one own ad into the reserve pool, and keeps going while the pool takes new ads. */
    private fun refillOwnPool(placement: AdPlacement) {
        val provider = AdsProvider.AdsProviderRemote
        // Set before the request, so refillOwnPoolIfNeeded refuses a second refill until a handler
        // clears it.
        isOwnPoolRefillInFlight = true
        val startedAtMs = now()
        logD { "refillOwnPool() | start | placement: $placement, poolSize: ${ownAdsPool.size}" }
        AnalyticsManager.trackEvent(
            AnalyticsEvent.ThirdsPartAdsLoad(
                placement = placement,
                adsProvider = provider.rawName,
                isVpnActive = DeviceHelper.isVpnActive(),
                isNetworkAvailable = ApplicationLoader.isNetworkOnline()
            )
        )
        Observable.fromCallable {
            DeviceHelper.getAdDeviceInfo(ApplicationLoader.applicationContext)
        }
            .subscribeOn(schedulersProvider.io())
            .flatMap { deviceInfo -> ownAdsInteractor.getAdvertisement(placement, deviceInfo) }
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle(
                { result ->
                    isOwnPoolRefillInFlight = false
                    // Any error starts the cooldown, so a failing endpoint is retried only after
                    // reloadCooldownSeconds.
                    if (result is Result.Error) {
                        blockOwnPoolRefill()
                        val error = result.error
                        val errorName = error.status.analyticsName()
                        logD { "refillOwnPool() | error from result | placement: $placement, error: $error" }
                        trackOwnAdFailure(
                            placement, provider, errorName, analyticsDescription(error),
                            AdErrorClassifier.forOwn(error.status),
                            errorCode = error.code,
                            loadDurationMs = now() - startedAtMs
                        )
                        return@subscribeWithErrorHandle
                    }
                    // With ads switched off a success is neither stored nor chained, and no
                    // cooldown is set.
                    if (result is Result.Success && !isAdsCompletelyOff()) {
                        val data = result.data
                        AnalyticsManager.trackEvent(
                            AnalyticsEvent.ThirdsPartAdsLoaded(
                                placement = placement,
                                adsProvider = provider.rawName,
                                isVpnActive = DeviceHelper.isVpnActive(),
                                isNetworkAvailable = ApplicationLoader.isNetworkOnline(),
                                loadDurationMs = now() - startedAtMs,
                                isOpened = AdsPlacementVisibility.isOpened(placement, requestedForDialogIds[placement]),
                                isRetired = false
                            )
                        )
                        NetHealthAdsRegistry.markLoadSuccess(provider)
                        trackOwnAdLoad(data.viewKey, placement, data.msElapsedAt(now()))
                        // A duplicate ad means the server has nothing new, so the cooldown starts;
                        // a new ad chains another refill until the pool is full.
                        val isNew = ownAdsPool.enqueue(PersistedOwnAd(placement.name, data))
                        logD { "refillOwnPool() | success | placement: $placement, isNew: $isNew, poolSize: ${ownAdsPool.size}" }
                        if (!isNew) {
                            blockOwnPoolRefill()
                            return@subscribeWithErrorHandle
                        }
                        refillOwnPoolIfNeeded(placement)
                    }
                },
                { throwable ->
                    isOwnPoolRefillInFlight = false
                    blockOwnPoolRefill()
                    logD { "refillOwnPool() | throwable | placement: $placement, throwable: $throwable" }
                    trackOwnAdFailure(
                        placement, provider, throwable.javaClass.simpleName, throwable.message, AdErrorClass.UNKNOWN,
                        loadDurationMs = now() - startedAtMs
                    )
                }
            )
            .autoDispose(subscriptions)
    }

    internal fun blockOwnPoolRefill() {
        // For example, a reloadCooldownSeconds of 60 blocks refills for 60000 ms from now().
        ownPoolRefillBlockedUntilMs = now() + TimeUnit.SECONDS.toMillis(adsConfig.reloadCooldownSeconds.toLong())
    }

    private fun skipCasForPool(attempt: WaterfallAttemptState) {
        val placement = attempt.placement
        // Registered as a waiter so the next pool fill posts adLoaded here, while the waterfall
        // goes on at once.
        casPoolWaiters += placement
        casPoolWarmer.warmUp()
        val nextProvider = AdsProviderWaterfall.nextProvider(attempt)
        logD { "WF2_CAS_POOL_SKIP | placement=${placement.name}, token=${attempt.token}, poolSize=${adsCache.casPoolSize()}, next=${nextProvider?.rawName ?: "none"}" }
        if (nextProvider != null) {
            loadForProvider(attempt, nextProvider)
            return
        }
        // With no provider left the attempt ends here; the placement relies on the pool fill to be
        // told an ad is ready.
        setAdLoadingState(false, placement)
        attempts.remove(placement)
    }

    private fun startCasPoolWait(attempt: WaterfallAttemptState) {
        val placement = attempt.placement
        val poolReady = adsCache.purgeExpiredCasPool()
        logD { "WF2_CAS_POOL_WAIT | placement=${placement.name}, token=${attempt.token}, poolSize=$poolReady, timeoutMs=$CAS_POOL_WAIT_MS" }
        // Ads already in the pool end the attempt at once and are announced, without arming any
        // wait.
        if (poolReady > 0) {
            finishAttempt(placement)
            announcePoolReady(attempt)
            return
        }
        // Marked loading without a watchdog; the wait runnable ends it instead, and
        // handleLoadingTimeout skips parked placements.
        setAdLoadingState(true, placement)
        loadingStartTimes[placement] = now()
        // Cancels a previous wait first, so only one wait runnable per placement is ever armed.
        cancelCasPoolWait(placement)
        val waitRunnable = Runnable { onCasPoolWaitTimeout(attempt) }
        casPoolWaits[placement] = waitRunnable
        AndroidUtilities.runOnUIThread(waitRunnable, CAS_POOL_WAIT_MS)
        casPoolWaiters += placement
        casPoolWarmer.warmUp()
    }

    /** Ends the CAS pool wait of [attempt]: announces the pool when it holds ads, otherwise goes on with backfill. */
    private fun continueAfterCasPoolWait(attempt: WaterfallAttemptState, reason: String) {
        val placement = attempt.placement
        // Set first, so the Backfill call below takes the fetch branch instead of parking again.
        attempt.isCasPoolWaitDone = true
        // Background, offline or stopped states end the attempt with no further load.
        val canContinue = !isAppInBackground() && ApplicationLoader.isNetworkOnline() && !needStopHandlingAds(placement)
        // Pool readiness is checked only when the attempt may continue, so no purge runs for a
        // finished attempt.
        val isPoolReady = canContinue && adsCache.purgeExpiredCasPool() > 0
        logD {
            val next = when {
                !canContinue -> "none"
                isPoolReady -> "pool"
                else -> AdsProvider.AdsProviderBackfill.rawName
            }
            "WF2_CAS_POOL_WAIT_END | placement=${placement.name}, token=${attempt.token}, reason=$reason, waitedMs=${getLoadDurationMs(placement)}, loading=${casPoolWarmer.loadingCount}, next=$next"
        }
        if (!canContinue) {
            finishAttempt(placement)
            return
        }
        if (isPoolReady) {
            finishAttempt(placement)
            announcePoolReady(attempt)
            return
        }
        loadForProvider(attempt, AdsProvider.AdsProviderBackfill)
    }

    private fun releaseCasPoolWaits(reason: String) {
        // Copies the keys because cancelCasPoolWait removes entries; each wait is cancelled before
        // its attempt continues.
        casPoolWaits.keys.toList().forEach { placement ->
            cancelCasPoolWait(placement)
            attempts[placement]?.let { continueAfterCasPoolWait(it, reason) }
        }
    }

    private fun notifyCasPoolWaiters() {
        if (casPoolWaiters.isEmpty()) return
        // Copied and cleared before posting, so a placement that registers again during a post
        // stays listed for the next fill.
        val waiters = casPoolWaiters.toList().also {
            casPoolWaiters.clear()
        }
        logD { "notifyCasPoolWaiters() | placements: $waiters" }
        waiters.forEach { waiter ->
            notificationCenter().postNotificationName(NotificationCenter.adLoaded, waiter)
        }
    }

    private fun onCasPoolWaitTimeout(attempt: WaterfallAttemptState) {
        val placement = attempt.placement
        // The runnable has fired, so its entry is removed without a cancel.
        casPoolWaits.remove(placement)
        if (!isAttemptValid(attempt)) return
        // With ads off there is no timeout event; continueAfterCasPoolWait finds
        // needStopHandlingAds true and finishes the attempt.
        if (isAdsCompletelyOff()) {
            continueAfterCasPoolWait(attempt, "ads_off")
            return
        }
        AnalyticsManager.trackEvent(
            AnalyticsEvent.ThirdsPartAdsError(
                placement = placement,
                isVpnActive = DeviceHelper.isVpnActive(),
                isNetworkAvailable = ApplicationLoader.isNetworkOnline(),
                errorCode = null,
                errorMessage = "pool_wait_timeout",
                adsProvider = AdsProvider.AdsProviderCas.rawName,
                errorClass = AdErrorClass.CLIENT_TIMEOUT,
                loadDurationMs = getLoadDurationMs(placement),
                errorClientReason = "pool_wait_timeout"
            )
        )
        continueAfterCasPoolWait(attempt, "timeout")
    }

    private fun cancelCasPoolWait(placement: AdPlacement) {
        casPoolWaits.remove(placement)?.let(AndroidUtilities::cancelRunOnUIThread)
    }

    /**
     * Ends an attempt without any verdict or tracking; setAdLoadingState also cancels watchdog and
     * pool wait.
     */
    private fun finishAttempt(placement: AdPlacement) {
        setAdLoadingState(false, placement)
        attempts.remove(placement)
    }

    fun rememberCasPoolWaiter(placement: AdPlacement) {
        casPoolWaiters += placement
        casPoolWarmer.warmUp()
    }

    fun warmUpCasPool() {
        casPoolWarmer.warmUp()
    }

    fun stopCasPoolWarmer() {
        casPoolWarmer.stop()
    }

    /**
     * The warmer gets a config supplier read on each call, the listener, a loader factory that
     * returns null when the unit id is blank, an init hook, UI-thread post and cancel hooks, and
     * 180_000L.
     */
    private fun createCasPoolWarmer(): CasPoolWarmer = CasPoolWarmer(
        { adsConfig },
        casPoolListener,
        { callback: NativeAdContentCallback ->
            if (CAS_UNIT_ID.isBlank()) {
                null
            } else {
                CASNativeLoader(context.applicationContext, CAS_UNIT_ID, callback).apply {
                    setStartVideoMuted(true)
                }
            }
        },
        { listener: CasAdsManager.Listener ->
            CasAdsManager.ensureInitialized(null, listener, CasInitSource.POOL_WARMER)
            Unit
        },
        { runnable: Runnable, delayMs: Long -> AndroidUtilities.runOnUIThread(runnable, delayMs) },
        { runnable: Runnable -> AndroidUtilities.cancelRunOnUIThread(runnable) },
        180_000L
    )

    /**
     * Stricter than a paused provider: either state means every fill is dropped.
     */
    internal fun isAdsCompletelyOff(): Boolean =
        AdsManager.isStopped || ForkPremiumHelper.hasAnySubscription()

    private fun rememberNoAttemptsReason(placement: AdPlacement) {
        if (AdsManager.isStopped) return
        // Global limit is checked before the placement limit; when neither applies, the else
        // branch returns without setting any reason.
        AdsManager.setLastNoAttemptsReason(when {
            AdsManager.isGlobalDailyLimitReached() -> AdNoAttemptsReason.DAILY_LIMIT
            AdsManager.isDailyLimitForPlacementExceeded(placement) -> AdNoAttemptsReason.PLACEMENT_DAILY_LIMIT
            else -> return
        })
    }

    /**
     * The global check is skipped in no-limits mode; for example, an adDailyCount of 10 stops
     * loading once 10 impressions were counted today, and a count last updated yesterday does not
     * stop it.
     */
    private fun needStopHandlingAds(placement: AdPlacement): Boolean {
        val preferenceHelper = adsPreferenceHelper
        return AdsManager.isStopped ||
                ForkPremiumHelper.hasAnySubscription() ||
                (!preferenceHelper.isNoLimits &&
                        preferenceHelper.adImpressionLastUpdateTime.isToday() &&
                        preferenceHelper.adImpressionsCount >= adsConfig.adDailyCount) ||
                (placement == AdPlacement.CHATS_LIST &&
                        preferenceHelper.adImpressionChatsLastTime.isToday() &&
                        preferenceHelper.adChatsListImpressionsCount >= adsConfig.adChatsListMaxCount) ||
                (placement == AdPlacement.CHANNEL_OPEN && AdsManager.isChannelOpenDailyLimitExceeded()) ||
                (placement == AdPlacement.VIDEO_OVERLAY && AdsManager.isVideoOverlayDailyLimitExceeded())
    }

    private companion object {
        /**
         * A blank value makes obtainCasLoader and the pool loader factory return null, which
         * loadCasAd reports as a missing unit id.
         */
        const val CAS_UNIT_ID = "YOUR_CAS_ID"
        /**
         * Longest time a Backfill step stays parked before onCasPoolWaitTimeout lets it go on.
         */
        const val CAS_POOL_WAIT_MS = 30_000L

        /** Placements whose loads remember the dialog they were requested for. */
        val CHAT_PLACEMENTS = setOf(
            AdPlacement.CHANNEL,
            AdPlacement.CHANNEL_OPEN,
            AdPlacement.INTEPROST,
            AdPlacement.BOT
        )

        /**
         * loadAd treats the slot count of placements in this group as zero while the peeked ad is
         * not loaded for them.
         */
        val CHAT_FEED_GROUP = AdPlacement.CHANNEL.group()
    }
}
