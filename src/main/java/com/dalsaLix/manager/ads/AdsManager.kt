/*
 * Coordinates the app's whole ad lifecycle from one singleton: start() wires config fetching, CAS
 * initialization, the renderer, foreground listeners and click/purchase trackers, and stop()
 * reports a session funnel event, resets counters and tears all of it down again. Loading goes to
 * AdsLoader, storage to AdsCache and display to AdsRenderer; all three share one cache instance
 * created here. Every slot request (getAdForPlacement, getLoadedAdCount, canShowAdForPlacement)
 * first passes AdSlotBlockPolicy, which gets the stopped flag, daily limits, show intervals and
 * channel-open rules from the helpers below. Blocked slots go to the day ledger and, once per
 * visibility episode, to analytics. Slots blocked only because ads are stopped are queued and
 * replayed when start() runs, so start() must come before loads can succeed.
 */
package com.dalsaLix.manager.ads

import com.velvovik.sdk.nativead.NativeAdContent
import com.dalsaLix.feature.advertisement.data.AdHolder
import com.dalsaLix.feature.advertisement.view.AdViewHolder
import com.dalsaLix.fork.extensions.messagesController
import com.dalsaLix.fork.extensions.userConfig
import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.manager.ads.appopen.AppOpenAdManager
import com.dalsaLix.manager.ads.cas.CasAdsManager
import com.dalsaLix.manager.ads.cas.CasInitSource
import com.dalsaLix.manager.ads.config.AdsConfig
import com.dalsaLix.manager.ads.config.AdsConfigManager
import com.dalsaLix.manager.ads.helper.AdsArchiveHelper
import com.dalsaLix.manager.ads.helper.AdsChatHelper
import com.dalsaLix.manager.ads.helper.AdsChatsListHelper
import com.dalsaLix.manager.ads.helper.AdsSearchHelper
import com.dalsaLix.manager.ads.helper.AdsStoriesHelper
import com.dalsaLix.manager.ads.loader.AdLoaderWrapper
import com.dalsaLix.manager.ads.loader.AdsLoader
import com.dalsaLix.manager.ads.own.OwnAdClickActionCancelTracker
import com.dalsaLix.manager.ads.own.OwnAdReturnTracker
import com.dalsaLix.manager.ads.own.OwnAdsPool
import com.dalsaLix.manager.ads.profile.AdChannelViewTracker
import com.dalsaLix.manager.ads.profile.AdProfileSignals
import com.dalsaLix.manager.ads.profile.AdProfileSnapshotCollector
import com.dalsaLix.manager.ads.profile.TelegramPurchaseObserver
import com.dalsaLix.manager.ads.reach.AdsDayLedger
import com.dalsaLix.manager.ads.reach.AdsStartSource
import com.dalsaLix.manager.ads.reach.AdsStartTracker
import com.dalsaLix.manager.ads.waterfall.AdsProviderWaterfall
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.utils.extentions.isHoursAgo
import com.dalsaLix.storage.data.utils.extentions.isSafeSecondsAgo
import com.dalsaLix.storage.data.utils.extentions.isToday
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.data.utils.extentions.isZero
import com.dalsaLix.storage.domain.model.advertisement.AdLoadCancelReason
import com.dalsaLix.storage.domain.model.advertisement.AdNoAttemptsReason
import com.dalsaLix.storage.domain.model.advertisement.AdOutcomeReason
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.advertisement.group
import com.dalsaLix.storage.domain.model.advertisement.AdSlotBlockReason
import com.dalsaLix.storage.domain.model.advertisement.AdsProvider
import com.dalsaLix.storage.domain.model.advertisement.AdvertisementClickActionData
import com.dalsaLix.storage.domain.model.analytics.AdsAnalyticsSession
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.storage.AdsPreferenceHelper
import com.dalsaLix.storage.domain.storage.AppConfigPreferenceHelper
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.ui.ads.AdViewContainer
import com.dalsaLix.ui.ads.AdViewabilityState
import com.dalsaLix.utils.common.CountryHelper
import com.dalsaLix.utils.helper.AnalyticsHelper
import com.dalsaLix.utils.helper.DeviceHelper
import com.dalsaLix.utils.helper.ForkPremiumHelper
import com.dalsaLix.utils.helper.LanguageIsoHelper
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.max
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.ApplicationLoader
import org.telegram.messenger.LocaleController
import org.telegram.ui.Components.ForegroundDetector
import org.telegram.ui.LaunchActivity

/**
 * Koin-backed singleton; the injected helpers resolve lazily on first access, so Koin must be
 * started before any property that reads them is touched, including the initializers of
 * isNoLimits, isCasBlocked and isOwnAdBlocked.
 */
object AdsManager : KoinComponent {
    /**
     * Sentinel meaning "no dialog"; callers turn it into null or an early return before using a
     * dialog id as a real key.
     */
    private const val NO_DIALOG_ID = -1L
    /**
     * Upper bound on the per-dialog channel-open timestamp map that rememberChannelOpenImpression
     * persists.
     */
    private const val MAX_CHANNEL_OPEN_DIALOG_COOLDOWN_ENTRIES = 200
    /**
     * Wildcard entry in the force-hide language list that matches every language.
     */
    private const val FORCE_HIDE_CONSENT_LANGUAGES_ALL = "all"

    @JvmStatic
    @Volatile
    var isUserConsentAccepted: Boolean = false
        set(value) {
            field = value
            CasAdsManager.updateUserConsent(value)
            AnalyticsHelper.onUserConsentChanged(value)
        }

    @JvmStatic
    var isAuthDialogShown = false

    private val appConfigPreferenceHelper: AppConfigPreferenceHelper by inject()
    /**
     * Declared before isNoLimits and the blocked flags, because property initializers run in
     * declaration order and those initializers read this helper.
     */
    private val adsPreferenceHelper: AdsPreferenceHelper by inject()

    /**
     * Read once from preferences when the object initializes, and written back by the setter.
     * While true it bypasses show intervals, the placement and global daily limits, and the
     * channel-open unread and cooldown gates.
     */
    @JvmStatic
    var isNoLimits: Boolean = adsPreferenceHelper.isNoLimits
        set(value) {
            field = value
            adsPreferenceHelper.isNoLimits = value
        }

    /**
     * Same persisted pattern as isNoLimits; the setter logs only when logging is enabled.
     */
    @JvmStatic
    var isCasBlocked: Boolean = adsPreferenceHelper.isCasBlocked
        set(value) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} DEBUG set isCasBlocked $value")
            }
            field = value
            adsPreferenceHelper.isCasBlocked = value
        }

    @JvmStatic
    var isOwnAdBlocked: Boolean = adsPreferenceHelper.isOwnAdBlocked
        set(value) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} DEBUG set isOwnAdBlocked $value")
            }
            field = value
            adsPreferenceHelper.isOwnAdBlocked = value
        }
    /**
     * Starts true and changes only in start() and stop(); AdSlotBlockPolicy, canLoadAdForPlacement
     * and canShowAdForPlacementByTimeout all refuse while it is true.
     */
    var isStopped = true
        private set

    /**
     * Source of firstAppLoginTime for the first-delay gates of interpost, channel-open and
     * chats-list ads.
     */
    private val appPreferenceHelper: PreferenceHelper by inject()

    /**
     * The depth is passed as a lambda, so each read sees the current config after AdsConfigManager
     * updates it, without building a new pool.
     */
    private val ownAdsPool: OwnAdsPool = OwnAdsPool(
        adsPreferenceHelper,
        { getAdsConfig().ownAdsPoolDepth }
    )
    /**
     * The loader and renderer below receive this same instance, so what the loader stores is what
     * the renderer and the slot checks see.
     */
    private val adsCache: AdsCache = AdsCache()
    private val adsLoader: AdsLoader = AdsLoader(adsCache, ownAdsPool)
    /**
     * Built after adsLoader because it takes the loader as a dependency.
     */
    private val adsRenderer: AdsRenderer = AdsRenderer(adsCache, adsLoader)
    /**
     * Added as a foreground listener and registered in start(); removed, unregistered and cleared
     * in stop().
     */
    private val ownAdReturnTracker = OwnAdReturnTracker()
    private val ownAdClickActionCancelTracker = OwnAdClickActionCancelTracker()
    private val taggedTimber = TaggedTimber("Ads")

    /**
     * Placement mapped to holders waiting to render. Each change replaces the whole immutable set
     * rather than mutating it in place.
     */
    private val pendingAdMap = mutableMapOf<AdPlacement, Set<AdHolder>>()
    /**
     * Last visibility episode per placement for which an AdSlotMissed event was sent;
     * isReportableInEpisode compares against it.
     */
    private val reportedMissEpisodes = ConcurrentHashMap<AdPlacement, Long>()

    // Episode-gated so we report an empty pool once per active window instead of on
    // every call while the slot stays open and limit-blocked.
    private val reportedTimeoutLimitEpisodes = ConcurrentHashMap<AdPlacement, Long>()

    // Highest unread count seen per dialog, used alongside the dialog model for the
    // channel-open minimum unread gate.
    private val channelOpenUnreadSnapshots = ConcurrentHashMap<Long, Int>()

    /**
     * Holds at most one queued request per placement; a later request for the same placement
     * replaces the earlier one.
     */
    private val deferredStoppedSlots = ConcurrentHashMap<AdPlacement, DeferredSlotRequest>()

    /**
     * Set true by onActivityCreated() and start(), set false by stop(); while false, slots blocked
     * as STOPPED are reported instead of queued.
     */
    @Volatile
    private var isQueueingEarlySlots = true

    /**
     * 60 seconds, i.e. 60000 ms; a queued slot older than this is dropped as stale on drain.
     */
    private val STOPPED_SLOT_QUEUE_TTL_MS = TimeUnit.SECONDS.toMillis(60)

    /**
     * Runs at the end of start(), after isStopped is cleared, because canLoadAdForPlacement always
     * returns false while stopped. The map is copied and cleared first, so requests queued while
     * the loop runs are not wiped out by this pass.
     */
    private fun drainDeferredStoppedSlots() {
        // Take the queued slots before handling them.
        if (deferredStoppedSlots.isEmpty()) {
            return
        }
        val claimed = deferredStoppedSlots.toMap()
        deferredStoppedSlots.clear()
        claimed.forEach { (placement, request) ->
            val isStale = now() - request.requestedAt > STOPPED_SLOT_QUEUE_TTL_MS
            // A queued NO_DIALOG_ID is passed as null, so the visibility check is not tied to a
            // specific dialog.
            val isScreenStillOpen = AdsPlacementVisibility.isOpened(
                placement,
                request.dialogId.takeIf { it != NO_DIALOG_ID },
            )
            // A slot loads only if it is fresh, its screen is still open and the normal load
            // predicate allows it.
            val isLoadable = !isStale && isScreenStillOpen &&
                canLoadAdForPlacement(placement, request.dialogId)
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d(
                    "${taggedTimber.tagPrefix} " +
                        "drainDeferredStoppedSlots() | placement: $placement, " +
                        "isStale: $isStale, isScreenStillOpen: $isScreenStillOpen, " +
                        "isLoadable: $isLoadable",
                )
            }
            if (isLoadable) {
                loadAd(placement, request.dialogId)
            } else {
                // A fresh slot on a still-open, enabled screen was held back by the show interval.
                val isBlockedByShowInterval = !isStale && isScreenStillOpen &&
                    isPlacementEnabled(placement) && !canShowAdForPlacementByTimeout(placement)
                // Reason STOPPED_QUEUED differs from STOPPED, so trackSlotMissed reports it
                // instead of queueing it again.
                trackSlotMissed(
                    adPlacement = placement,
                    dialogId = request.dialogId,
                    slotBlock = ResolvedSlotBlock(
                        reason = AdSlotBlockReason.STOPPED_QUEUED,
                        isBlockedByShowInterval = isBlockedByShowInterval,
                    ),
                )
            }
        }
    }

    @JvmStatic
    fun markAdHolderAsPending(adPlacement: AdPlacement, adHolder: AdHolder) {
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} markAdHolderAsPending() | adPlacement: $adPlacement, adHolder: $adHolder")
        }
        pendingAdMap[adPlacement] = pendingAdMap.getOrDefault(adPlacement, emptySet()) + adHolder
    }

    @JvmStatic
    fun deMarkAdHolderAsPending(adPlacement: AdPlacement, adHolder: AdHolder) {
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} deMarkAdHolderAsPending() | deMarkAdHolderAsPending: $adPlacement, adHolder: $adHolder")
        }

        val existingSet = pendingAdMap[adPlacement]
        // The elvis return exits when the placement has no entry at all; the if covers an existing
        // but empty set.
        if ((existingSet?.isEmpty()) ?: return) {
            return
        }
        if (existingSet.find { it.isSameAd(adHolder) } == null) {
            return
        }

        val newSet = existingSet.filterNot { it.isSameAd(adHolder) }
        pendingAdMap[adPlacement] = newSet.toSet()
    }

    @JvmStatic
    fun onActivityCreated() {
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} onActivityCreated() | isStopped: $isStopped")
        }
        isQueueingEarlySlots = true
    }

    @JvmStatic
    fun start(source: AdsStartSource) {
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} start()")
        }
        // Captured before isStopped is cleared below, so the same value decides both the session
        // renewal and the start report at the end.
        val wasFirstStart = isStopped
        if (wasFirstStart) {
            // Renew the analytics session only when ads were stopped.
            AdsAnalyticsSession.renew()
            startAnalyticsCalculation()
            AnalyticsManager.trackEvent(
                AnalyticsEvent.ThirdsPartAdsSdkInitialized(
                    getProviderForAnalytics()
                )
            )
        } else if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} start() | ads already running, session kept")
        }
        isQueueingEarlySlots = true

        CasAdsManager.ensureInitialized(LaunchActivity.instance, source = CasInitSource.START)

        // Runs once the config is fetched: the loader takes the config first, then app-open ads
        // start, placements are prewarmed and a profile snapshot is taken.
        AdsConfigManager.fetchAdsConfig {
            adsLoader.applyAdsConfig()
            AppOpenAdManager.onAdsStarted()
            prewarmPlacements()
            AdProfileSnapshotCollector.onStartup()
        }
        // Replaced on every start() and nulled by stop(). When the provider waterfall changes, it
        // cancels in-flight loads, empties the cache and prewarms again, so loads and cached ads
        // from the old provider set are dropped.
        AdsConfigManager.onAdsConfigUpdated = {
            adsLoader.onAdsConfigUpdated()
            CasAdsManager.ensureInitialized(LaunchActivity.instance, source = CasInitSource.CONFIG_UPDATE)
            if (AdsProviderWaterfall.syncConfigIfNeeded(getAdsConfig(), adsPreferenceHelper)) {
                if (StorageGateway.isLogsEnabled()) {
                    taggedTimber.timber.d("${taggedTimber.tagPrefix} onAdsConfigUpdated() | providers changed -> reset preload")
                }
                adsLoader.cancelAll(AdLoadCancelReason.PROVIDERS_CHANGED)
                adsCache.clear()
                prewarmPlacements()
            } else if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} onAdsConfigUpdated() | providers unchanged")
            }
        }

        adsRenderer.init()
        AdRevenueReporter.refreshBuckets()

        // Restore persisted own ads and settle pending outcomes against them.
        val restoredOwnAds = adsLoader.restorePersistedOwnAds()
        adsCache.reconcilePendingOutcomes(restoredOwnAds)

        // Listeners are added only when coming from a stopped state; stop() removes both, so a
        // repeated start() while running adds no duplicates.
        if (isStopped) {
            ForegroundDetector.getInstance().addListener(ownAdReturnTracker)
            ForegroundDetector.getInstance().addListener(foregroundListener)
        }
        ownAdReturnTracker.register()
        ownAdClickActionCancelTracker.register()
        TelegramPurchaseObserver.register()

        val appContext = ApplicationLoader.applicationContext
        DeviceHelper.startSensorTracking(appContext)

        // Must be cleared before the drain below, because canLoadAdForPlacement refuses while
        // stopped.
        isStopped = false
        // Start source and inherited pauses are reported once per started session, not on every
        // repeated start().
        if (wasFirstStart) {
            AdsStartTracker.onAdsStarted(source)
            AdsProviderWaterfall.reportInheritedPauses(getAdsConfig(), adsPreferenceHelper)
        }
        drainDeferredStoppedSlots()

        AdsStoriesHelper.fetchSettings()
        AdsArchiveHelper.fetchSettings()
        AdsSearchHelper.fetchSettings()
    }

    @JvmStatic
    fun stop() {
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} stop()")
        }

        if (!ForkPremiumHelper.hasAnySubscription() && userConfig().isClientActivated) {
            // toMinutes truncates; for example 150000 ms since the main screen started gives 2.
            val timeFromMainScreenStart = TimeUnit.MILLISECONDS.toMinutes(now() - mainScreenStartTime)
            val appProvider = getProviderForAnalytics()
            // Fall back to the current reading when no demand was seen this session.
            val isSdkReady = isSdkReadyOnFirstDemand ?: isRequiredAdSdkReady()

            // Only the first matching branch fires, so a session with no attempts never also
            // reports "no success".
            when {
                loadAdsAttempts.isZero() -> {
                    AnalyticsManager.trackEvent(
                        AnalyticsEvent.ThirdsPartAdsNoAttempts(
                            appProvider,
                            timeFromMainScreenStart,
                            isSdkReady,
                            DeviceHelper.isVpnActive(),
                            ApplicationLoader.isNetworkOnline(),
                            resolveNoAttemptsReason(),
                        )
                    )
                }

                // Reached only when there were attempts, but none of them succeeded.
                loadAdsSuccessfullAttempts.isZero() -> {
                    AnalyticsManager.trackEvent(
                        AnalyticsEvent.ThirdsPartAdsNoSuccessAttempts(
                            appProvider,
                            timeFromMainScreenStart,
                            isSdkReady,
                            DeviceHelper.isVpnActive(),
                            ApplicationLoader.isNetworkOnline(),
                        )
                    )
                }

                // Reached only when ads loaded but no view was counted.
                viewAdEvents.isZero() -> {
                    AnalyticsManager.trackEvent(
                        AnalyticsEvent.ThirdsPartAdsNoSuccessView(
                            appProvider,
                            timeFromMainScreenStart,
                            isSdkReady,
                            DeviceHelper.isVpnActive(),
                            ApplicationLoader.isNetworkOnline(),
                        )
                    )
                }
            }
        }
        // resolveNoAttemptsReason above ran before this line, so it returns STOPPED only if ads
        // were already stopped when stop() began.
        isStopped = true
        AdsDayLedger.onAdsStopped()
        loadAdsAttempts = 0L
        loadAdRequests = 0L
        lastNoAttemptsReason = null
        // Reset the one-shot "SDK ready at first demand" capture so the next
        // session re-evaluates it at its own first demand.
        isSdkReadyOnFirstDemand = null
        loadAdsSuccessfullAttempts = 0L
        viewAdEvents = 0L

        AdsConfigManager.stop()
        // Cleared so a config update arriving after stop cannot cancel, clear or prewarm anything.
        AdsConfigManager.onAdsConfigUpdated = null
        pendingAdMap.clear()
        channelOpenUnreadSnapshots.clear()
        // Runs while queueing is still on, but the STOPPED_QUEUED reason means these slots are
        // reported, not queued again.
        reportDeferredStoppedSlotsOnStop()
        // From here until onActivityCreated() or start(), slots blocked as STOPPED are reported
        // instead of queued.
        isQueueingEarlySlots = false
        adsLoader.cancelAll(AdLoadCancelReason.APP_EXIT)
        adsLoader.stopCasPoolWarmer()
        adsCache.clear(true)
        adsRenderer.clear()
        AdsStoriesHelper.onDestroy()
        AdsArchiveHelper.onDestroy()
        AdsSearchHelper.onDestroy()
        AdsChatsListHelper.onChatsClosed()
        AdsChatsListHelper.onDestroy()
        ForegroundDetector.getInstance().removeListener(ownAdReturnTracker)
        ForegroundDetector.getInstance().removeListener(foregroundListener)
        ownAdReturnTracker.unregister()
        ownAdClickActionCancelTracker.unregister()
        TelegramPurchaseObserver.unregister()
        AdProfileSnapshotCollector.onDestroy()
        AdProfileSignals.onDestroy()
        ownAdReturnTracker.clear()

        DeviceHelper.stopSensorTracking()
        AppOpenAdManager.onAdsStopped()
        CasAdsManager.reset()
        // Besides clearing the cache and renderer once more, this drops the holders kept by the
        // archive, search, chats-list and chat helpers.
        clearAllAds()
        // Comes last, after every removal above has recorded its outcome.
        adsCache.flushOutcomeLedger()
    }

    /**
     * Added in start() and removed in stop(). Returning to the foreground prewarms again; going to
     * the background pauses the loader and closes open viewability trackers.
     */
    private val foregroundListener = object : ForegroundDetector.Listener {
        override fun onBecameForeground() {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} onBecameForeground() | rescheduling prewarms")
            }
            prewarmPlacements()
        }

        override fun onBecameBackground() {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} onBecameBackground() | pausing ad loading")
            }
            adsLoader.onAppBackgrounded()
            finishViewabilityTrackers()
        }
    }

    /**
     * Scheduling goes to the loader for all placements; the config is read here only for the log
     * line.
     */
    private fun prewarmPlacements() {
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} prewarmPlacements() | placements: ${getAdsConfig().prewarmPlacements}"
            )
        }
        adsLoader.schedulePrewarmForAllPlacements()
    }

    /**
     * Releases the rendered views of the renderer and of all ad helpers.
     */
    @JvmStatic
    fun releaseUi() {
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} releaseUi()")
        }
        adsRenderer.clear()
        AdsStoriesHelper.releaseRenderedViews()
        AdsArchiveHelper.releaseRenderedViews()
        AdsSearchHelper.releaseRenderedViews()
        AdsChatsListHelper.releaseRenderedViews()
    }

    @JvmStatic
    fun getAdsConfig(): AdsConfig = AdsConfigManager.adsConfig

    /**
     * Consumed by resolveNoAttemptsReason when stop() reports a session with no attempts; stop()
     * clears it.
     */
    internal var lastNoAttemptsReason: AdNoAttemptsReason? = null

    @JvmStatic
    fun setLastNoAttemptsReason(reason: AdNoAttemptsReason?) {
        lastNoAttemptsReason = reason
        // Record the reason in the day ledger.
        reason?.let { AdsDayLedger.onNoAttempt(it.rawName) }
    }

    // Readiness of the ad SDK sampled at the first ad demand of the current
    // session; null until a first demand is seen.
    private var isSdkReadyOnFirstDemand: Boolean? = null

    /**
     * A request without a dialog keeps the dialog of an earlier queued request for the same
     * placement, while the timestamp is always renewed. For example, a queued dialog 42 followed
     * by a NO_DIALOG_ID request stays 42 with a fresh requestedAt.
     */
    private fun rememberDeferredStoppedSlot(adPlacement: AdPlacement, dialogId: Long) {
        val requestedDialogId = dialogId.takeIf { it != NO_DIALOG_ID }
            ?: deferredStoppedSlots[adPlacement]?.dialogId
            ?: NO_DIALOG_ID
        deferredStoppedSlots[adPlacement] = DeferredSlotRequest(
            dialogId = requestedDialogId,
            requestedAt = now(),
        )
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} " +
                    "rememberDeferredStoppedSlot() | slot queued until ads start | " +
                    "placement: $adPlacement, dialogId: $requestedDialogId",
            )
        }
    }

    /**
     * One queued slot: the dialog it was requested for, or NO_DIALOG_ID, and when it was queued,
     * for the TTL check.
     */
    private data class DeferredSlotRequest(
        val dialogId: Long,
        val requestedAt: Long,
    )

    // Report slots still queued when ads stop as missed.
    private fun reportDeferredStoppedSlotsOnStop() {
        /**
         * The map is copied and cleared before reporting, so each queued slot is reported once.
         */
        val pending = deferredStoppedSlots.toMap()
        deferredStoppedSlots.clear()
        pending.forEach { (placement, request) ->
            trackSlotMissed(
                adPlacement = placement,
                dialogId = request.dialogId,
                slotBlock = ResolvedSlotBlock(AdSlotBlockReason.STOPPED_QUEUED),
            )
        }
    }

    @JvmStatic
    fun setSdkReadyOnFirstDemand(isReady: Boolean?) {
        isSdkReadyOnFirstDemand = isReady
    }

    @JvmStatic
    val isAdChatLargeFormatEnabled get() = getAdsConfig().isAdChatLargeFormatEnabled

    @JvmStatic
    fun isInterpostEnabled(): Boolean {
        val appPreferenceHelper = appPreferenceHelper
        return getAdsConfig().isInterpostEnabled && run {
            val firstAppLoginTime = appPreferenceHelper.firstAppLoginTime
            // A stored -1 is treated as a freshly set login time and passes the delay gate.
            val isFirstLoginTimeRecentlyUpdated = firstAppLoginTime == -1L

            isFirstLoginTimeRecentlyUpdated || isHoursAgo(
                getAdsConfig().interpostFirstDelayInHours.toLong(),
                appPreferenceHelper.firstAppLoginTime,
            )
        }
    }

    @JvmStatic
    fun isChannelOpenEnabled(): Boolean {
        val appPreferenceHelper = appPreferenceHelper
        return getAdsConfig().isChannelOpenEnabled && run {
            val isFirstLoginTimeRecentlyUpdated = appPreferenceHelper.firstAppLoginTime == -1L

            isFirstLoginTimeRecentlyUpdated || isHoursAgo(
                getAdsConfig().channelOpenFirstDelayInHours.toLong(),
                appPreferenceHelper.firstAppLoginTime,
            ) || isNoLimits
        }
    }

    @JvmStatic
    fun isAdChatsListEnabled(): Boolean {
        val adConfig = getAdsConfig()
        val appPreferenceHelper = appPreferenceHelper
        return adConfig.isAdChatsListEnabled && run {
            val isFirstLoginTimeRecentlyUpdated = appPreferenceHelper.firstAppLoginTime == -1L

            isFirstLoginTimeRecentlyUpdated || isHoursAgo(
                adConfig.chatsListFirstTimeInterval.toLong(),
                appPreferenceHelper.firstAppLoginTime,
            ) || isNoLimits
        }
    }

    @JvmStatic
    fun isAdPendingRender(adPlacement: AdPlacement, adHolder: AdHolder): Boolean {
        if (pendingAdMap.isEmpty()) {
            return false
        }

        pendingAdMap.forEach { entry ->
            val entryPlacement = entry.key
            val adHolderList = entry.value
            if (adPlacement.group() == entryPlacement.group()) {
                if (adHolderList.isEmpty()) {
                    // ищем в другом
                } else {
                    adHolderList.forEach { anotherAdHolder ->
                        if (anotherAdHolder.isSameAd(adHolder)) {
                            return true
                        }
                    }
                }
            }
        }
        return false
    }

    fun getAdVisibility(adPlacement: AdPlacement, adHolder: AdHolder): AdViewabilityState? =
        adsRenderer.visibilityOf(adPlacement, adHolder)

    fun placementOfRendered(adHolder: AdHolder): AdPlacement? =
        adsRenderer.placementOfRendered(adHolder)

    private fun finishViewabilityTrackers() {
        adsRenderer.finishAllViewabilityTrackers()
    }

    @JvmStatic
    fun isPlacementEnabled(adPlacement: AdPlacement) =
        getAdsConfig().isPlacementEnabled(adPlacement)

    @JvmStatic
    @JvmOverloads
    fun loadAd(adPlacement: AdPlacement, dialogId: Long = NO_DIALOG_ID) {
        adsLoader.loadAd(adPlacement, dialogId)
    }

    @JvmStatic
    fun renderAd(
        adPlacement: AdPlacement,
        adHolder: AdHolder,
        adView: AdViewContainer,
        callback: Callbacks.Callback1<AdHolder>?,
    ) {
        val isAdPending =
            pendingAdMap[adPlacement]?.find { it.isSameAd(adHolder) } != null
        if (isAdPending) {
            pendingAdMap[adPlacement] = pendingAdMap.getValue(adPlacement)
                .filterNot { it.isSameAd(adHolder) }
                .toSet()
        }

        adsRenderer.renderAd(
            adsLoader.getLoader(adPlacement),
            adPlacement,
            adHolder,
            adView,
            callback,
        )
    }

    /**
     * Every block goes to the day ledger first. Only STOPPED blocks while queueing is on, outside
     * VIDEO_OVERLAY, are queued without analytics; everything else is sent as AdSlotMissed at most
     * once per visibility episode.
     */
    private fun trackSlotMissed(
        adPlacement: AdPlacement,
        dialogId: Long,
        slotBlock: ResolvedSlotBlock,
    ) {
        AdsDayLedger.onSlotBlocked(adPlacement, slotBlock)
        // Early slots blocked because ads are stopped are queued until ads start.
        if (
            slotBlock.reason == AdSlotBlockReason.STOPPED &&
            isQueueingEarlySlots &&
            adPlacement != AdPlacement.VIDEO_OVERLAY
        ) {
            rememberDeferredStoppedSlot(
                adPlacement = adPlacement,
                dialogId = dialogId,
            )
            return
        }
        if (!isReportableInEpisode(reportedMissEpisodes, adPlacement)) {
            return
        }
        // Reported once per visibility episode.
        AdsFunnelTracker.track(
            AnalyticsEvent.AdSlotMissed(
                adPlacement,
                resolveSlotProvider(adPlacement),
                slotBlock.reason,
                slotBlock.isBlockedByShowInterval,
            ),
        )
    }

    /**
     * Since VIDEO_OVERLAY is never queued, a STOPPED block passed here is reported right away.
     */
    fun trackVideoOverlaySlotMissed(dialogId: Long, slotBlock: ResolvedSlotBlock) {
        trackSlotMissed(
            adPlacement = AdPlacement.VIDEO_OVERLAY,
            dialogId = dialogId,
            slotBlock = slotBlock,
        )
    }

    /**
     * Prefers the provider of the ad at the head of the cache, and otherwise asks the loader which
     * provider is active for the placement.
     */
    private fun resolveSlotProvider(adPlacement: AdPlacement): String =
        adsCache.peekAdForPlacement(adPlacement)?.provider?.rawName
            ?: adsLoader.getActiveProviderForAnalytics(adPlacement)

    @JvmStatic
    @JvmOverloads
    fun getAdForPlacement(
        adPlacement: AdPlacement,
        seed: AdHolder? = null,
        dialogId: Long = NO_DIALOG_ID,
        isBlockedAiCredits: Boolean = false,
    ): AdHolder? {
        val slotBlock = resolveSlotBlockReason(
            adPlacement = adPlacement,
            dialogId = dialogId,
            isBlockedAiCredits = isBlockedAiCredits,
        )
        if (slotBlock.isBlocked) {
            trackSlotMissed(
                adPlacement = adPlacement,
                dialogId = dialogId,
                slotBlock = slotBlock,
            )
            return null
        }
        val result = adsCache.getAdForPlacement(adPlacement, seed)
        if (result == null) {
            // With ads core v2, wait for the CAS pool to serve this placement.
            if (getAdsConfig().isAdsCoreV2Enabled) {
                adsLoader.rememberCasPoolWaiter(adPlacement)
            }
            trackSlotMissed(
                adPlacement = adPlacement,
                dialogId = dialogId,
                slotBlock = ResolvedSlotBlock(reason = AdSlotBlockReason.NO_ELIGIBLE_AD),
            )
        } else {
            AdsDayLedger.onSlotDelivered(adPlacement, adsCache.instanceIdOf(result))
        }
        return result
    }

    @JvmStatic
    @JvmOverloads
    fun getLoadedAdCount(adPlacement: AdPlacement, dialogId: Long = NO_DIALOG_ID): Int {
        val slotBlock = resolveSlotBlockReason(adPlacement = adPlacement, dialogId = dialogId)
        if (slotBlock.isBlocked) {
            trackSlotMissed(
                adPlacement = adPlacement,
                dialogId = dialogId,
                slotBlock = slotBlock,
            )
            return 0
        }
        AdsDayLedger.onSlotAllowed(adPlacement)
        return adsCache.getLoadedAdCount(adPlacement)
    }

    @JvmStatic
    fun getLoadingAdState(adPlacement: AdPlacement): Boolean =
        adsLoader.getLoadingAdState(adPlacement)

    /**
     * Does nothing for an ad that is already rendered or pending render. An ad still held by a
     * helper or awaiting a postponed teardown is kept alive but can still leave the cache.
     * Otherwise an unshown pooled ad goes back to the CAS pool and the method returns early; any
     * other ad is destroyed through the loader.
     */
    fun destroyThirdPartyAd(
        adPlacement: AdPlacement,
        adHolder: AdHolder?,
        needDestroyFromCache: Boolean = true,
    ) {
        // Evaluated once up front; a null holder yields false, and the block below skips it
        // anyway.
        val isPending = adHolder?.let { isAdPendingRender(adPlacement, adHolder) } ?: false
        adHolder?.let { holder ->
            if (!adsRenderer.isAdAlreadyRendered(adPlacement, holder) && !isPending) {
                val isStillOwned = isHeldByHelper(holder) ||
                    adsRenderer.isDestroyPostponed(holder)
                if (isStillOwned) {
                    if (StorageGateway.isLogsEnabled()) {
                        // Only names the holder that blocked destruction, for the log line; it has
                        // no effect on the outcome.
                        val rejectedAdHolder = when {
                            AdsChatsListHelper.adHolder?.isSameAd(holder) == true -> "AdsChatsListHelper"
                            AdsSearchHelper.adHolder?.isSameAd(holder) == true -> "AdsSearchHelper"
                            AdsArchiveHelper.adHolder?.isSameAd(holder) == true -> "AdsArchiveHelper"
                            AdsChatHelper.hasAdHolder(null, holder) -> "AdsChatHelper"
                            adsRenderer.isDestroyPostponed(holder) -> "a postponed teardown"
                            else -> "unknown"
                        }
                        taggedTimber.timber.d(
                            "${taggedTimber.tagPrefix} not destroyThirdPartyAd($needDestroyFromCache) $holder placement:$adPlacement because adHolder equals $rejectedAdHolder",
                        )
                    }
                } else {
                    // An unshown pooled ad goes back to the CAS pool instead of being destroyed.
                    if (adsCache.returnToCasPoolIfUnshown(adPlacement, holder)) {
                        return
                    }
                    adsLoader.destroyThirdPartyAd(adPlacement, holder)
                }
                // Also runs for ads kept alive by a helper, so they can leave the cache while
                // staying on screen.
                if (needDestroyFromCache) {
                    adsCache.removeAdSafely(adPlacement, holder, AdOutcomeReason.DESTROYED)
                }
            }
        }
    }

    @JvmStatic
    fun isForceHiddenConsentDialog() = run {
        if (adsPreferenceHelper.isForceShowConsentEnabled) {
            return@run false
        }

        val isVpnActive = DeviceHelper.isVpnActive()
        if (!isVpnActive) {
            return@run false
        }

        // The phone-derived country is preferred; the locale country is used only when there is no
        // current user phone or no ISO for it.
        val currentPhoneCountryIso = currentPhoneCountryIso()
            ?: currentLocalizationCountryIso()

        currentPhoneCountryIso != null &&
            adsPreferenceHelper.forceHideConsentDialogCountries.contains(currentPhoneCountryIso)
    }

    /*
    * Force-hide the consent dialog when the app or system language is in the
    * configured list. A wildcard hides it for every language; an empty list
    * leaves the flow untouched.
    */
    @JvmStatic
    fun isForceHiddenConsentDialogByLanguage() = run {
        if (adsPreferenceHelper.isForceShowConsentEnabled) {
            return@run false
        }

        val forceHiddenLanguages = adsPreferenceHelper.forceHideConsentDialogLanguages
        if (forceHiddenLanguages.isEmpty()) {
            return@run false
        }

        if (FORCE_HIDE_CONSENT_LANGUAGES_ALL in forceHiddenLanguages) {
            return@run true
        }

        // Hidden when either the app language or the system language is in the list; a null one is
        // skipped.
        val appLanguage = currentAppLanguageIso()
        val systemLanguage = currentSystemLanguageIso()

        listOfNotNull(appLanguage, systemLanguage).any { language ->
            language in forceHiddenLanguages
        }
    }

    private fun currentPhoneCountryIso(): String? {
        // Null when there is no current user or the user has no phone.
        val phone = userConfig().getCurrentUser()?.phone ?: return null
        return CountryHelper.getCountryIsoCode(ApplicationLoader.applicationContext, phone)
    }

    private fun currentLocalizationCountryIso(): String? {
        // Falls back to the JVM default locale when the app locale is null or has an empty
        // country.
        val countryCode = (LocaleController.getInstance().currentLocale ?: Locale.getDefault()).country
            ?.takeIf { it.isNotEmpty() }
            ?: Locale.getDefault().country

        // Lowercased with Locale.US so the result does not depend on the device locale's case
        // rules; blank values become null.
        return countryCode
            ?.trim()
            ?.lowercase(Locale.US)
            ?.takeIf { it.isNotEmpty() }
    }

    // Normalized ISO of the app language, if it is a known one.
    private fun currentAppLanguageIso(): String? {
        val localeInfo = LocaleController.getInstance().currentLocaleInfo ?: return null
        // Unofficial language packs use their plural language code in place of the language code.
        val rawIso = if (localeInfo.isUnofficial) localeInfo.pluralLangCode else localeInfo.langCode

        return LanguageIsoHelper.normalize(rawIso)
            ?.takeIf(LanguageIsoHelper::isKnownIso)
    }

    /**
     * Normalized but, unlike the app language, not filtered to known ISO codes.
     */
    private fun currentSystemLanguageIso() =
        LanguageIsoHelper.normalize(
            LocaleController.getInstance().getSystemDefaultLocale()?.language,
        )

    @JvmStatic
    fun needLoadAdForChannelPlacement(): Boolean {
        if (!isStopped) {
            val placement = AdPlacement.CHANNEL
            if (adsCache.getLoadedAdCount(placement) == 0 ||
                !adsCache.isAdLoadedForPlacement(placement, adsCache.peekAdForPlacement(placement))
            ) {
                return true
            }
        }
        return false
    }

    @JvmStatic
    fun canShowAdForPlacementByTimeout(adPlacement: AdPlacement): Boolean {
        // Display-time check against the placement's show interval.
        if (isStopped) return false
        // With no limits the interval is ignored entirely. Otherwise getLastImpressionTime throws
        // for placements it does not map, so only mapped placements may be passed.
        if (isNoLimits) return true

        val lastImpressionTime = getLastImpressionTime(adPlacement)
        return isSafeSecondsAgo(
            getAdsConfig().getTimeInterval(adPlacement, isNoLimits),
            lastImpressionTime,
        )
    }

    // Remaining time until the show interval allows the next ad; zero once it does.
    @JvmStatic
    fun getTimeUntilCanShowAdForPlacementMs(adPlacement: AdPlacement): Long {
        if (isNoLimits) return 0L
        val lastImpressionTime = getLastImpressionTime(adPlacement)
        val intervalMs = TimeUnit.SECONDS.toMillis(
            getAdsConfig().getTimeInterval(adPlacement, isNoLimits),
        )
        val elapsed = abs(now() - lastImpressionTime)
        return (intervalMs - elapsed).coerceAtLeast(0L)
    }

    @JvmStatic
    fun getShowIntervalRemainingMs(adPlacement: AdPlacement): Long = getTimeUntilCanShowAdForPlacementMs(adPlacement)

    @JvmStatic
    fun isShowIntervalActive(adPlacement: AdPlacement): Boolean = !isNoLimits && getShowIntervalRemainingMs(adPlacement) > 0L

    @JvmStatic
    fun isDailyLimitForPlacementExceeded(adPlacement: AdPlacement): Boolean {
        if (!isNoLimits) {
            if (adPlacement == AdPlacement.CHANNEL_OPEN && isChannelOpenDailyLimitExceeded()) {
                return true
            }

            // Counts from an earlier day are ignored because the last impression time must be
            // today.
            if (adPlacement == AdPlacement.CHATS_LIST && isToday(adsPreferenceHelper.adImpressionChatsLastTime) &&
                adsPreferenceHelper.adChatsListImpressionsCount >= getAdsConfig().adChatsListMaxCount
            ) {
                return true
            }
            if (adPlacement == AdPlacement.VIDEO_OVERLAY && isVideoOverlayDailyLimitExceeded()) {
                return true
            }
        }

        return isGlobalDailyLimitReached()
    }

    @JvmStatic
    fun isGlobalDailyLimitReached(): Boolean {
        if (!isNoLimits) {
            if (isToday(adsPreferenceHelper.adImpressionLastUpdateTime)) {
                if (adsPreferenceHelper.adImpressionsCount >= getAdsConfig().adDailyCount) {
                    return true
                }
            }
        }
        return false
    }

    // Ready when CAS is initialized or is not among the configured providers.
    @JvmStatic
    fun isRequiredAdSdkReady(): Boolean = CasAdsManager.isInitialized() ||
        AdsProvider.AdsProviderCas !in getAdsConfig().adsProviders

    @JvmStatic
    fun isChannelOpenDailyLimitExceeded(): Boolean {
        if (!isNoLimits) {
            if (isToday(adsPreferenceHelper.adImpressionChannelOpenLastTime)) {
                if (adsPreferenceHelper.adChannelOpenImpressionsCount >=
                    getAdsConfig().channelOpenDailyLimit
                ) {
                    return true
                }
            }
        }

        return false
    }

    @JvmStatic
    fun isVideoOverlayDailyLimitExceeded(): Boolean {
        if (!isNoLimits) {
            if (isToday(adsPreferenceHelper.adImpressionVideoOverlayLastTime)) {
                if (adsPreferenceHelper.adVideoOverlayImpressionsCount >=
                    getAdsConfig().videoOverlayDailyLimit
                ) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Resets the counter to 1 on a new day; a stored time of 0 keeps counting from the stored
     * value. For example, a last time of yesterday with count 7 becomes 1. The time is written
     * before the limit check so the check sees today's count, and reaching the limit cancels any
     * pending overlay load.
     */
    fun onVideoOverlayCardShown() {
        val lastTime = adsPreferenceHelper.adImpressionVideoOverlayLastTime
        adsPreferenceHelper.adVideoOverlayImpressionsCount =
            if (lastTime == 0L || isToday(lastTime)) {
                adsPreferenceHelper.adVideoOverlayImpressionsCount + 1
            } else {
                1
            }
        adsPreferenceHelper.adImpressionVideoOverlayLastTime = now()

        if (isVideoOverlayDailyLimitExceeded()) {
            adsLoader.cancel(AdPlacement.VIDEO_OVERLAY, AdLoadCancelReason.PLACEMENT_LIMIT)
        }
    }

    /**
     * Removes the shown video overlay ad from the cache and, when no impression
     * was counted for it, requests a new one.
     *
     * @return true when no impression was counted for the ad.
     */
    fun retireShownVideoOverlayAd(adHolder: AdHolder): Boolean {
        // While stopped it returns false and leaves the cache untouched.
        if (isStopped) return false

        val impressionCounted = adsRenderer.isImpressionCounted(adHolder)
        val refreshNeeded = !impressionCounted
        val restPlacement = AdPlacement.VIDEO_OVERLAY
        adsCache.removeAdSafely(
            restPlacement,
            adHolder,
            if (impressionCounted) {
                AdOutcomeReason.SHOWN
            } else {
                AdOutcomeReason.SHOWN_UNCONFIRMED
            },
        )
        if (refreshNeeded) {
            adsLoader.loadAfterImpressionIfNeeded(restPlacement)
        }
        return refreshNeeded
    }

    // Keeps the highest unread count seen for the dialog.
    @JvmStatic
    fun rememberChannelOpenUnreadCount(dialogId: Long, unreadCount: Int) {
        if (dialogId == NO_DIALOG_ID) return
        // For example, a stored 3 followed by a report of 1 keeps 3, so later reads of a smaller
        // count cannot lower the gate value.
        channelOpenUnreadSnapshots[dialogId] = max(
            channelOpenUnreadSnapshots[dialogId] ?: 0,
            unreadCount,
        )
    }

    @JvmStatic
    fun forgetChannelOpenUnreadCount(dialogId: Long) {
        channelOpenUnreadSnapshots.remove(dialogId)
    }

    @JvmStatic
    fun isChannelOpenMinUnreadReached(dialogId: Long): Boolean {
        if (isNoLimits) return true
        if (dialogId == NO_DIALOG_ID) return true
        val dialogUnreadCount = messagesController().getDialog(dialogId)?.unread_count ?: 0
        val snapshotUnreadCount = channelOpenUnreadSnapshots[dialogId] ?: 0
        return max(dialogUnreadCount, snapshotUnreadCount) >=
            getAdsConfig().channelOpenMinUnreadCount
    }

    @JvmStatic
    fun isChannelOpenDialogCooldownActive(dialogId: Long): Boolean {
        if (isNoLimits || dialogId == NO_DIALOG_ID) return false
        val lastImpressionTimeByDialog = adsPreferenceHelper.channelOpenAdLastTimeByDialog
        val lastImpressionTime = lastImpressionTimeByDialog[dialogId] ?: return false
        return !isHoursAgo(getAdsConfig().channelOpenDialogCooldownHours.toLong(), lastImpressionTime)
    }

    @JvmStatic
    @JvmOverloads
    fun canShowAdForPlacement(
        adPlacement: AdPlacement,
        dialogId: Long = NO_DIALOG_ID,
    ): Boolean {
        return !resolveSlotBlockReason(
            adPlacement = adPlacement,
            dialogId = dialogId,
        ).isBlocked
    }

    @JvmOverloads
    fun resolveSlotBlockReason(
        adPlacement: AdPlacement,
        dialogId: Long,
        isBlockedAiCredits: Boolean = false,
    ): ResolvedSlotBlock = AdSlotBlockPolicy.resolve(
        isStopped,
        getAdsConfig().isPlacementEnabled(adPlacement),
        { adsCache.getLoadedAdCount(adPlacement) },
        { isGlobalDailyLimitReached() },
        { isInterpostForDialogId(adPlacement, dialogId) },
        {
            // Chats-list cap, counted only when the last chats-list impression was today.
            adPlacement == AdPlacement.CHATS_LIST &&
                isToday(adsPreferenceHelper.adImpressionChatsLastTime) &&
                adsPreferenceHelper.adChatsListImpressionsCount >= getAdsConfig().adChatsListMaxCount
        },
        { canShowAdForPlacementByTimeout(adPlacement) },
        {
            // Any placement other than CHANNEL_OPEN passes this gate unconditionally.
            adPlacement != AdPlacement.CHANNEL_OPEN || isChannelOpenMinUnreadReached(dialogId)
        },
        {
            adPlacement == AdPlacement.CHANNEL_OPEN && isChannelOpenDialogCooldownActive(dialogId)
        },
        {
            (adPlacement == AdPlacement.CHANNEL_OPEN && isChannelOpenDailyLimitExceeded()) ||
                (adPlacement == AdPlacement.VIDEO_OVERLAY && isVideoOverlayDailyLimitExceeded())
        },
        { isBlockedAiCredits },
    )

    /**
     * Priority is stopped, then the stored reason, then no load requests at all, then unknown.
     */
    private fun resolveNoAttemptsReason(): AdNoAttemptsReason = when {
        isStopped -> AdNoAttemptsReason.STOPPED
        lastNoAttemptsReason != null -> lastNoAttemptsReason!!
        loadAdRequests.isZero() -> AdNoAttemptsReason.NO_DEMAND
        else -> AdNoAttemptsReason.UNKNOWN
    }

    @JvmStatic
    @JvmOverloads
    fun canLoadAdForPlacement(adPlacement: AdPlacement, dialogId: Long = NO_DIALOG_ID): Boolean {
        // canShowAdForPlacementByTimeout already returns false when isStopped,
        // but the empty-cache fallbacks below do not — gate the whole predicate
        // so a stopped ads manager cannot report "loadable".
        if (isStopped || !getAdsConfig().isPlacementEnabled(adPlacement)) return false

        // Channel-open loads also stop on the daily cap, too few unread messages or an active
        // per-dialog cooldown.
        if (adPlacement == AdPlacement.CHANNEL_OPEN &&
            (
                isChannelOpenDailyLimitExceeded() ||
                    !isChannelOpenMinUnreadReached(dialogId) ||
                    isChannelOpenDialogCooldownActive(dialogId)
                )
        ) {
            return false
        }
        if (adPlacement == AdPlacement.VIDEO_OVERLAY && isVideoOverlayDailyLimitExceeded()) {
            return false
        }

        // getLastImpressionTime throws for placements it does not map, so this predicate accepts
        // only mapped placements.
        val lastImpressionTime = getLastImpressionTime(adPlacement)
        val canShowAdFromTime = isSafeSecondsAgo(
            getAdsConfig().getTimeInterval(adPlacement, isNoLimits),
            lastImpressionTime,
        )

        // Both cache checks feed the fallback rule below: an empty slot loads normally, and a slot
        // without a loaded ad may still load in some cases.
        val isEmpty = adsCache.isSlotEmptyForLoading(adPlacement)
        val hasLoadedAdForPlacement = adsCache.isAdLoadedForPlacement(
            adPlacement,
            adsCache.peekAdForPlacement(adPlacement),
        )

        // Interpost for the current dialog, and interpost or channel-open slots whose
        // interval has passed, may load while no ad is loaded for them.
        val canLoadByFallback =
            (isInterpostForDialogId(adPlacement, dialogId) ||
                ((adPlacement == AdPlacement.INTEPROST ||
                    adPlacement == AdPlacement.CHANNEL_OPEN) &&
                    canShowAdFromTime)) &&
                !hasLoadedAdForPlacement

        // For example, an empty slot whose interval has passed loads. An interpost slot for the
        // current dialog loads whenever no ad is loaded, even if the interval has not passed.
        val canLoadAdForPlacement = (isEmpty && canShowAdFromTime) || canLoadByFallback
        // Report once per episode that an empty slot could not load.
        if (!canLoadAdForPlacement &&
            adsCache.getLoadedAdCount(adPlacement) == 0 &&
            isReportableInEpisode(reportedTimeoutLimitEpisodes, adPlacement)
        ) {
            AnalyticsManager.trackEvent(
                AnalyticsEvent.ThirdsPartAdsTimeoutLimitReached(
                    adPlacement,
                    adsLoader.getProviderForAnalytics(adPlacement),
                ),
            )
        }
        return canLoadAdForPlacement
    }

    // One report per placement and visibility episode.
    private fun isReportableInEpisode(
        episodes: MutableMap<AdPlacement, Long>,
        adPlacement: AdPlacement,
    ): Boolean {
        val episode = AdsPlacementVisibility.getPlacementEpisode(adPlacement)
        if (episodes[adPlacement] == episode) {
            return false
        }
        episodes[adPlacement] = episode
        return true
    }

    @JvmStatic
    fun rememberChannelOpenImpression(dialogId: Long) {
        if (dialogId == NO_DIALOG_ID) return
        val now = now()
        val cutoffTime = now - TimeUnit.HOURS
            .toMillis(getAdsConfig().channelOpenDialogCooldownHours.toLong() * 2)
            .coerceAtLeast(TimeUnit.HOURS.toMillis(1))
        val updated = adsPreferenceHelper.channelOpenAdLastTimeByDialog +
            (dialogId to now)
        // Prune entries older than twice the cooldown and keep only the newest ones.
        val trimmed = updated
            .filterValues { it > cutoffTime }
            .entries
            .sortedByDescending { it.value }
            .take(MAX_CHANNEL_OPEN_DIALOG_COOLDOWN_ENTRIES)
            .associate { it.key to it.value }
        adsPreferenceHelper.channelOpenAdLastTimeByDialog = trimmed
    }

    /**
     * The exhaustive when makes a newly added placement fail to compile until it is mapped here.
     * Unmapped placements throw, so callers must check before calling.
     */
    private fun getLastImpressionTime(adPlacement: AdPlacement): Long {
        return when (adPlacement) {
            AdPlacement.STORIES -> adsPreferenceHelper.adImpressionStoriesLastTime
            AdPlacement.CHANNEL -> adsPreferenceHelper.adImpressionChannelLastTime
            AdPlacement.ARCHIVE -> adsPreferenceHelper.adImpressionArchiveLastTime
            AdPlacement.SEARCH -> adsPreferenceHelper.adImpressionSearchLastTime
            AdPlacement.CHATS_LIST -> adsPreferenceHelper.adImpressionChatsLastTime
            AdPlacement.BOT -> adsPreferenceHelper.adImpressionBotLastTime
            AdPlacement.INTEPROST -> adsPreferenceHelper.adImpressionInterpostLastTime
            AdPlacement.APP_OPEN -> adsPreferenceHelper.adImpressionAppOpenLastTime
            AdPlacement.CHANNEL_OPEN -> adsPreferenceHelper.adImpressionChannelOpenLastTime
            AdPlacement.VIDEO_OVERLAY -> adsPreferenceHelper.adImpressionVideoOverlayLastTime

            AdPlacement.AI_CREDITS,
            AdPlacement.DAILY_CHECK_IN,
            AdPlacement.MAIN_BANNER,
            AdPlacement.MINI_APP,
            AdPlacement.INTRO_DEMO_PREMIUM,
            AdPlacement.POOL,
            -> throw IllegalArgumentException("${adPlacement.name} is not supported for third-party ads")
        }
    }

    /**
     * Schedules a prewarm only if the loader decides one is needed.
     */
    fun schedulePrewarmForPlacement(adPlacement: AdPlacement) {
        adsLoader.schedulePrewarmIfNeeded(adPlacement)
    }

    fun promoteOwnReserve(adPlacement: AdPlacement): AdHolder? = adsLoader.promoteOwnReserveForSlot(adPlacement)

    fun peekOwnReserve(adPlacement: AdPlacement): AdHolder? = adsLoader.peekOwnReserveForSlot(adPlacement)

    fun onOwnAdShown(adHolder: AdHolder) = adsLoader.onOwnAdShown(adHolder)

    /**
     * Returns null when the holder is not an own ad with a view key; otherwise the pool re-keys
     * its record to the stable key.
     */
    fun keepOwnReserveRecord(adHolder: AdHolder, stableViewKey: String): String? {
        val viewKey = adHolder.ownAd?.assets?.data?.viewKey ?: return null
        return ownAdsPool.updateInstanceId(viewKey, stableViewKey)
    }

    fun warmUpCasPool() = adsLoader.warmUpCasPool()

    fun rememberCasPoolWaiter(adPlacement: AdPlacement) =
        adsLoader.rememberCasPoolWaiter(adPlacement)

    fun onCasPoolServed(adPlacement: AdPlacement) = adsLoader.onCasPoolServed(adPlacement)

    fun destroyPooledAd(adHolder: AdHolder) = adsLoader.destroyPooledAd(adHolder)

    /**
     * True only for INTEPROST when the current dialog matches or no current dialog is set.
     */
    private fun isInterpostForDialogId(adPlacement: AdPlacement, dialogId: Long): Boolean {
        return (
            adPlacement == AdPlacement.INTEPROST) &&
            (
                currentDialogId == dialogId ||
                    currentDialogId == NO_DIALOG_ID
                )
    }

    @JvmStatic
    fun clearAd(adPlacement: AdPlacement, ad: AdViewHolder) {
        adsRenderer.clearAd(adPlacement, ad)
    }

    @JvmStatic
    fun clearAd(adPlacement: AdPlacement, ad: AdHolder) {
        adsRenderer.clearAd(adPlacement, ad)
        adsCache.settleReleasedAd(adPlacement, ad)
    }

    @JvmStatic
    fun clearAllAds() {
        adsCache.clear()
        adsRenderer.clear()
        AdsArchiveHelper.adHolder = null
        AdsSearchHelper.adHolder = null
        AdsChatsListHelper.adHolder = null
        AdsChatHelper.cleanupAllAds()
    }

    @JvmStatic
    fun isOwnAdExpired(adHolder: AdHolder): Boolean {
        return adHolder.ownAd != null && !adsCache.isOwnAdStillValid(adHolder)
    }

    @JvmStatic
    fun releaseExpiredOwnAd(adPlacement: AdPlacement, adHolder: AdHolder) {
        deMarkAdHolderAsPending(adPlacement, adHolder)
        adsCache.expireHeldOwnAd(adPlacement, adHolder)
        clearAd(adPlacement, adHolder)
    }

    @JvmStatic
    fun isAdAlreadyRendered(adPlacement: AdPlacement, adHolder: AdHolder): Boolean =
        adsRenderer.isAdAlreadyRendered(adPlacement, adHolder)

    @JvmStatic
    fun isAdStillRenderedIn(
        adPlacement: AdPlacement,
        adHolder: AdHolder,
        adViewContainer: AdViewContainer,
    ): Boolean = adsRenderer.isStillRenderedIn(adPlacement, adHolder, adViewContainer)

    @JvmStatic
    fun keepStillRenderedAdMuted(
        adPlacement: AdPlacement,
        adHolder: AdHolder,
        adViewContainer: AdViewContainer,
    ) {
        adsRenderer.keepStillRenderedAdMuted(adPlacement, adHolder, adViewContainer)
    }

    fun retireFailedCasAd(content: NativeAdContent, reason: AdOutcomeReason) {
        adsRenderer.retireFailedAd(content, reason)
    }

    @JvmStatic
    fun hasFailedToShow(adHolder: AdHolder): Boolean = adsRenderer.hasFailedToShow(adHolder)

    @JvmStatic
    fun isAdOccupiedByHelper(adHolder: AdHolder): Boolean =
        AdsChatsListHelper.adHolder?.isSameAd(adHolder) == true ||
            AdsArchiveHelper.adHolder?.isSameAd(adHolder) == true ||
            AdsSearchHelper.adHolder?.isSameAd(adHolder) == true ||
            AdsStoriesHelper.adHolder?.isSameAd(adHolder) == true ||
            AdsChatHelper.hasAdHolder(null, adHolder)

    /**
     * Set by startAnalyticsCalculation; stop() measures the session length in minutes from it.
     */
    private var mainScreenStartTime: Long = 0L

    @JvmStatic
    fun startAnalyticsCalculation() {
        mainScreenStartTime = now()
        loadAdsAttempts = 0L
        loadAdsSuccessfullAttempts = 0L
        viewAdEvents = 0L
    }

    /**
     * stop() uses this counter to choose the no-attempts reason and resets it.
     */
    @JvmStatic
    var loadAdRequests = 0L

    /**
     * A zero value at stop() selects the no-attempts event.
     */
    @JvmStatic
    var loadAdsAttempts = 0L

    @JvmStatic
    var loadAdsSuccessfullAttempts = 0L

    @JvmStatic
    var viewAdEvents = 0L

    /**
     * Read by isInterpostForDialogId; NO_DIALOG_ID lets interpost match any dialog.
     */
    var currentDialogId = NO_DIALOG_ID

    @JvmStatic
    var currentCandidateDialogId = NO_DIALOG_ID

    @JvmStatic
    fun onOwnAdClicked(
        viewKey: String,
        adPlacement: AdPlacement,
        ownAdClickToken: Long?,
    ) {
        ownAdReturnTracker.onAdClicked(
            viewKey,
            adPlacement,
            ownAdClickToken,
        )
        AppOpenAdManager.onExternalAdClicked()
    }

    private var lastNativeAdClickTime = 0L

    @JvmStatic
    fun acceptNativeAdClick(): Boolean {
        val now = System.currentTimeMillis()
        if (now - lastNativeAdClickTime < 500L) return false
        lastNativeAdClickTime = now
        return true
    }

    @JvmStatic
    fun onOwnAdClickActionSucceeded(
        accountId: Int,
        clientUserId: Long,
        viewKey: String,
        action: AdvertisementClickActionData,
        dialogId: Long,
    ) {
        if (!action.isTrackingEnabled) return
        ownAdClickActionCancelTracker.onActionSucceeded(
            accountId,
            clientUserId,
            viewKey,
            action,
            dialogId,
        )
    }

    @JvmStatic
    fun onOwnAdClickActionUndone(
        accountId: Int,
        clientUserId: Long,
        viewKey: String,
        action: AdvertisementClickActionData,
        dialogId: Long,
    ) {
        if (!action.isTrackingEnabled) return
        ownAdClickActionCancelTracker.onActionUndone(
            accountId,
            clientUserId,
            viewKey,
            action,
            dialogId,
        )
    }

    @JvmStatic
    fun onUserChanged(userId: Int) {
        AdChannelViewTracker.onUserChanged()
        AdProfileSignals.onUserChanged()
        AdProfileSnapshotCollector.onUserChanged()
        TelegramPurchaseObserver.onUserChanged(userId)
        ownAdReturnTracker.onUserChanged(userId)
        ownAdClickActionCancelTracker.onUserChanged(userId)
        // Re-bind the CAS user id to the current account.
        CasAdsManager.updateUserId(userConfig().clientUserId.toString())
    }

    /**
     * First configured provider's raw name, or "unknown" when the provider list is empty.
     */
    fun getProviderForAnalytics(): String = getAdsConfig().adsProviders
        .firstOrNull()
        ?.rawName ?: "unknown"

    fun getProviderForAnalytics(adHolder: AdHolder): String = adsLoader.getProviderForAnalytics(adHolder)

    /**
     * Readiness is decided by the loader for the given time, separate from the impression-interval
     * check in canShowAdForPlacementByTimeout.
     */
    fun canShowAdFromTime(
        currentTime: Long,
        adPlacement: AdPlacement,
    ): Boolean {
        return adsLoader.isAdReadyToShow(currentTime, adPlacement)
    }

    /**
     * Used by destroyThirdPartyAd to keep an ad that a list, search, archive or chat helper still
     * holds; it does not check the stories helper.
     */
    fun isHeldByHelper(adHolder: AdHolder): Boolean =
        AdsChatsListHelper.adHolder?.isSameAd(adHolder) == true ||
            AdsSearchHelper.adHolder?.isSameAd(adHolder) == true ||
            AdsArchiveHelper.adHolder?.isSameAd(adHolder) == true ||
            AdsChatHelper.hasAdHolder(null, adHolder)

    fun getLoader(adPlacement: AdPlacement): AdLoaderWrapper? = adsLoader.getLoader(adPlacement)
}
