package com.dalsaLix.manager.ads.helper.reward.flow

import android.os.SystemClock
import com.dalsaLix.manager.ads.AdRewardedType
import com.dalsaLix.manager.ads.adFormat
import com.dalsaLix.manager.ads.cas.CasSoundPolicy
import com.dalsaLix.manager.ads.config.AdsConfigManager
import com.dalsaLix.manager.ads.helper.reward.cache.RewardedAdsCache
import com.dalsaLix.manager.ads.helper.reward.handler.RewardedAttemptHandler
import com.dalsaLix.manager.ads.helper.reward.placement.RewardedPlacementStrategy
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.debug.SentryHelper
import com.dalsaLix.utils.helper.DeviceHelper
import io.sentry.SentryLevel
import java.util.Locale
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.ApplicationLoader

class RewardedFlowController(
    private val rewardedCache: RewardedAdsCache,
    private val freshHandlerFactory: (RewardedAttemptKey) -> RewardedAttemptHandler?,
    private val onPreloadAttemptStarted: (AdPlacement, AdRewardedType) -> Unit,
    private val taggedTimber: TaggedTimber
) {

    companion object {
        /**
         * Races and preloads iterate formats in this order.
         */
        private val PRICE_COMPARE_KEYS = listOf(
            RewardedAttemptKey(AdsProvider.CAS, AdRewardedType.REWARDED),
            RewardedAttemptKey(AdsProvider.CAS, AdRewardedType.REWARDED_INTERSTITIAL)
        )
    }

    private var currentSession: RewardedFlowSession? = null
    private var activeHandler: RewardedAttemptHandler? = null
    private var preloadPair: PreloadPair? = null
    private var priceRace: FullscreenPriceRace? = null

    private class PreloadPair(val loading: MutableList<PreloadPairMember>) {

        var hasLoaded: Boolean = false
    }

    private class PreloadPairMember(
        val key: RewardedAttemptKey,
        val handler: RewardedAttemptHandler,
        val startedAt: Long = now()
    )

    /**
     * Shows the held ad once nothing blocks it anymore (no-op when nothing is deferred)
     */
    private fun showDeferredIfPossible() {
        val session = currentSession
        if (session?.isShowDeferred != true) { return }

        val key = session.currentAttempt
        val strategy = getStrategy(session.request.placement)
        val handler = activeHandler
        /**
         * Any one of attempt, strategy or handler missing means the held ad cannot be shown, so
         * the loss is reported instead of waiting.
         */
        if (key == null || strategy == null || handler == null) {
            reportDeferredShowLost(session)
            return
        }

        val msLeft = session.msUntilHoldExpires(SystemClock.elapsedRealtime(), deferredShowTtlMs())
        /**
         * A null msLeft skips the expiry check. Only exactly zero remaining drops the held show as
         * expired.
         */
        if (msLeft != null && msLeft == 0L) {
            dropHeldShow(session, "expired")
            return
        }

        val blocker = resolveShowBlocker()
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
            // Only the foreground blocker schedules a poll. Other blockers just return and leave
            // the show held until this method runs again.
            if (blocker == RewardedShowBlocker.NOT_FOREGROUND) { scheduleForegroundPoll() }
            return
        }

        val activity = resolveTargetActivity(session)
        /**
         * No activity keeps the show held and schedules nothing.
         */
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

        // Both formats already held live in the cache, so the flow ends as preloaded without
        // loading anything.
        if (toLoad.isEmpty()) {
            finishFlow(session, "preloaded")
            return
        }

        val activity = resolveTargetActivity(session)
        val members = toLoad.mapNotNull { key ->
            freshHandlerFactory(key)?.let { PreloadPairMember(key, it) }
        }

        // A missing handler is only reported; the preload goes on with the formats that got one.
        if (members.size != toLoad.size) {
            SentryHelper.captureIssue(
                error = "rewarded_price_compare_no_handler",
                message = "Preload of both formats could not get a handler for every format",
                extras = mapOf(
                    "ad_placement" to placement.name,
                    "handlers" to members.joinToString(",") { member -> member.key.type.name }
                ),
                sentryLevel = SentryLevel.WARNING
            )
        }

        // Handlers created here were never loaded, so they are destroyed before the flow fails.
        if (activity == null || members.isEmpty()) {
            members.forEach { member -> member.handler.destroy() }
            onAllAttemptsFailed(session)
            return
        }

        // The previous watchdog and handler are released before the pair takes over the loading.
        cancelAdLoadWatchdog()
        clearCurrentHandler()

        val pair = PreloadPair(members.toMutableList())
        // The pair is stored before any load starts, so listeners fired during load see it.
        preloadPair = pair
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} priceCompare | preload | placement: $placement, " +
                        "formats: ${members.map { member -> member.key.type }}"
            )
        }

        // The start callback fires at most once per session, even if a preload runs again.
        if (!session.preloadAttemptStartedNotified) {
            session.preloadAttemptStartedNotified = true
            // No callback when the request carries no rewarded type.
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
        loadedEntries: List<FullscreenPriceRace.Entry>
    ) {
        val placement = session.request.placement
        // Marked compared before any early return, so an empty race still counts as compared.
        session.priceCompared = true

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
                error = "rewarded_price_compare_no_handler",
                message = "Price compare could not get a handler for every format, racing what there is",
                extras = mapOf(
                    "ad_placement" to placement.name,
                    "handlers" to entries.joinToString(",") { entry -> entry.key.type.name }
                ),
                sentryLevel = SentryLevel.WARNING
            )
        }

        // With no entries at all the flow moves to the next attempt instead of failing.
        if (entries.isEmpty()) { loadNextAttempt(session); return }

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

        // Max wait is configured in seconds, e.g. 5 s becomes 5000 ms.
        val race = FullscreenPriceRace(
            entries = entries,
            maxWaitMs = AdsConfigManager.adsConfig.fullscreenPriceCompareMaxWaitSeconds * 1000L,
            schedule = { runnable, delayMs -> AndroidUtilities.runOnUIThread(runnable, delayMs) },
            cancelSchedule = { runnable -> AndroidUtilities.cancelRunOnUIThread(runnable) },
            onDecision = { decision -> onRaceDecided(session, strategy, decision) }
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
        // partition puts offline fresh entries first and everything else still loading second.
        val notOffered = settled.first
        val liveLoads = settled.second

        // Load notification, sound policy and watchdog run only when at least one entry really
        // loads.
        if (liveLoads.isNotEmpty()) {
            notifyLiveLoadStarted(session, AdRewardedType.REWARDED)
            CasSoundPolicy.onFullscreenFlowStarted()
            startAdLoadWatchdog()
        }

        liveLoads.forEach { entry ->
            val listener = createPriceRaceListener(session, strategy, race, entry)
            // A preload entry is already loading, so only its listener is swapped. No new load and
            // no load analytics event.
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
                // Timing is reset so it measures this load rather than the entry's creation.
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

        // The race is started before the offline entries are failed, so their failures land in a
        // running race.
        race.start()
        notOffered.forEach(race::onFailed)
    }

    private fun startWebhookFallback(request: RewardedFlowRequest, errMessage: String?) {
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} webhookFallback | start | placement: ${request.placement}")
        }
        // The fallback restarts the flow as a plain rewarded request flagged as webhook fallback,
        // carrying the failing error message.
        start(
            RewardedFlowRequest(
                placement = request.placement,
                shouldShowLoading = request.shouldShowLoading,
                errorCallback = request.errorCallback,
                adRewardedType = AdRewardedType.REWARDED,
                loadingCallbacks = request.loadingCallbacks,
                webhookFallback = true,
                miniAppContext = request.miniAppContext,
                webhookFallbackError = errMessage,
            )
        )
    }

    // endregion
}
