/*
 * Collects advertising facts per day (visible UI time, slot requests and blocks, deliveries,
 * impressions, load errors, gates) into an accumulator, and swaps in a fresh one when the clock
 * leaves the period it covers. Each finished day is turned into one summary analytics event. The
 * live day is saved to SharedPreferences so it survives restarts, but nothing is reported or
 * written until onAnalyticsReady has restored that state; finished days are queued in memory until
 * then. UI start and stop calls keep a reference count that feeds visible time, and a debounced
 * background step sends partial reports when the verdict status changes. Analytics events come
 * back in through onAnalyticsEvent so fullscreen requests can be paired with their loads.
 */
package com.dalsaLix.manager.ads.reach

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock

import com.dalsaLix.manager.ads.AdsManager
import com.dalsaLix.manager.ads.ResolvedSlotBlock
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.advertisement.AdSlotBlockReason
import com.dalsaLix.storage.domain.model.advertisement.AdsProvider
import com.dalsaLix.storage.domain.model.advertisement.nativeAdPlacements
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.model.analytics.adPlacementName
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.helper.ForkPremiumHelper

import java.util.concurrent.ConcurrentHashMap

import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.ApplicationLoader
import org.telegram.messenger.FileLog
import org.telegram.messenger.Utilities

object AdsDayLedger {

    private val taggedTimber = TaggedTimber("Ads DAY")

    private val lock = Any()

    @Volatile
    private var current = AdsDayAccumulator.forTime(System.currentTimeMillis())
    /**
     * Finished days that arrived before isLoaded; onAnalyticsReady reports them.
     */
    private val unreportedDays = arrayListOf<AdsDayFacts>()
    /**
     * A placement name stays here until the matching load arrives; fullscreenLoaded works the same
     * way in reverse, so the pairing works in either order.
     */
    private val fullscreenRequested = ConcurrentHashMap.newKeySet<String>()
    private val fullscreenLoaded = ConcurrentHashMap.newKeySet<String>()
    /**
     * Loads for these placements are kept out of fullscreen pairing, because their deliveries are
     * counted through onSlotDelivered.
     */
    private val nativePlacementNames = (nativeAdPlacements() + AdPlacement.POOL)
        .map(::adPlacementName)
        .toSet()

    /**
     * Number of UI starts without a matching stop; visible time is only measured while it is above
     * zero.
     */
    private var uiCount = 0
    /**
     * Set when uiCount goes from 0 to 1 and reset at each day roll, so each day is charged only
     * its own share of visible time.
     */
    private var uiShownSinceMs = 0L
    /**
     * Latest day already sent as a summary; reportDay skips this day and any earlier day.
     */
    private var lastFinalDay: String? = null

    @Volatile
    private var isLoaded = false

    @Volatile
    var isUiShown = false
        private set

    /**
     * Non-zero while the UI is visible and ads are not running; it marks when that wait began.
     */
    @Volatile
    private var uiAwaitingStartSinceMs = 0L

    @Volatile
    private var isAdsRunning = false

    @Volatile
    private var lastAdFreeCheck: String? = null

    @JvmStatic
    fun onAnalyticsReady() {
        catching {
            val prefs = prefs()
            lastFinalDay = prefs.getString(KEY_LAST_FINAL_DAY, null)

            // A stored day equal to the live one is merged into it. An earlier one is put first in
            // the queue, so it reports before days queued after launch. A later one is dropped.
            prefs.getString(KEY_STATE, null)?.let(::decodeOrNull)?.let { stored ->
                val live = current
                when {
                    stored.day == live.day -> live.absorb(stored)
                    stored.day < live.day -> unreportedDays.add(0, stored)
                    else -> logW("stored day ${stored.day} is ahead of ${live.day}, dropped")
                }
            }
        }

        // Set before the flush so reportDay sends the queued days instead of queueing them again.
        isLoaded = true

        catching {
            val queued = unreportedDays.toList()
            unreportedDays.clear()
            queued.forEach(::reportDay)
            // Rolls the day if needed, so the state written next belongs to the current day.
            day()
            writeState()
        }
    }

    @JvmStatic
    fun onUiStarted() {
        // Cancels a pending background check, so a quick stop then start is not treated as leaving
        // the app.
        AndroidUtilities.cancelRunOnUIThread(confirmBackground)
        synchronized(lock) {
            val live = day()
            // Only the first start records the start time; nested starts only raise the count.
            if (++uiCount == 1) {
                uiShownSinceMs = SystemClock.elapsedRealtime()
                if (uiAwaitingStartSinceMs == 0L && !isAdsRunning) {
                    uiAwaitingStartSinceMs = uiShownSinceMs
                }
                isUiShown = true
            }
            live.hadUi = true
        }
        onAdFreeChecked()
    }

    @JvmStatic
    fun onUiStopped() {
        val hasNoUiActivity = synchronized(lock) {
            // A stop without a matching start is ignored, so the count never goes below zero.
            if (uiCount == 0) return
            val live = day()
            if (--uiCount == 0) {
                // Example: shown at 10_000 ms and last stop at 25_000 ms adds 15_000 ms to the
                // day.
                live.uiMs.addAndGet(SystemClock.elapsedRealtime() - uiShownSinceMs)
                isUiShown = false
            }
            uiCount == 0
        }
        if (hasNoUiActivity) {
            // The check runs after DEBOUNCE_MS, so a start within one second cancels it.
            AndroidUtilities.runOnUIThread(confirmBackground, DEBOUNCE_MS)
        }
    }

    // Runs after a short delay once the last UI stops; skipped if UI came back meanwhile.
    private val confirmBackground = Runnable {
        // The UI returned before the delay ran out, so the app did not go to the background.
        if (isUiShown) return@Runnable

        onAdFreeChecked()
        AdsStartTracker.onAppBackgrounded()
        onQueue {
            reportPartialIfMoved()
            writeState()
        }
    }

    /**
     * Returns 0 when no wait is running, otherwise the elapsed milliseconds since the wait began.
     */
    fun msSinceUiAwaitingStart(): Long {
        val since = uiAwaitingStartSinceMs
        return if (since == 0L) 0L else SystemClock.elapsedRealtime() - since
    }

    @JvmStatic
    fun onAdFreeChecked() {
        val check = if (ForkPremiumHelper.hasAnySubscription()) {
            AD_FREE_SUBSCRIPTION
        } else {
            AD_FREE_NONE
        }
        lastAdFreeCheck = check
        day().adFreeCheck = check
    }

    @JvmStatic
    fun onChatsListOpened() {
        day().chatsListOpened = true
    }

    fun onStartBlocked(block: AdsStartBlock) {
        day().lastStartBlock = block.rawName
    }

    fun onAdsStarted(startBucket: String) {
        isAdsRunning = true
        val live = day()
        live.adsStarted = true
        // Keeps only the first bucket of the day.
        live.startBucket.compareAndSet(null, startBucket)
    }

    fun onAdsStopped() {
        isAdsRunning = false
        // If the UI is still visible, the wait for a restart begins now.
        uiAwaitingStartSinceMs = if (isUiShown) SystemClock.elapsedRealtime() else 0L
    }

    fun onSlotBlocked(placement: AdPlacement, block: ResolvedSlotBlock) {
        val reason = block.reason
        // Blocks seen while no UI is shown, or caused by ads being stopped, are not counted.
        if (!isUiShown || reason == AdSlotBlockReason.STOPPED || reason == AdSlotBlockReason.STOPPED_QUEUED) return

        val live = onSlotRequested(placement)
        // No eligible ad, or an empty cache not caused by the show interval, counts as demand. An
        // empty cache caused by the interval is recorded as the TIMEOUT_INTERVAL rule. Any other
        // reason is recorded as the rule itself.
        when {
            reason == AdSlotBlockReason.NO_ELIGIBLE_AD ||
                (reason == AdSlotBlockReason.CACHE_EMPTY && !block.isBlockedByShowInterval) ->
                live.hadDemand = true
            reason == AdSlotBlockReason.CACHE_EMPTY -> live.lastRule = AdSlotBlockReason.TIMEOUT_INTERVAL.rawName
            else -> live.lastRule = reason.rawName
        }
    }

    fun onSlotAllowed(placement: AdPlacement) {
        if (!isUiShown) return
        onSlotRequested(placement).hadDemand = true
    }

    fun onSlotDelivered(placement: AdPlacement, instanceId: String?) {
        if (!isUiShown) return

        val live = onSlotRequested(placement)
        live.hadDelivery = true
        val last = live.lastDelivery
        // A new record is made only for a different creative or after a fullscreen one, so the
        // bound and outcome flags of a creative survive repeated deliveries.
        if (last == null || last.isFullscreen || last.instanceId != instanceId) {
            live.lastDelivery = AdsDayDelivery(instanceId = instanceId, isFullscreen = false)
        }
    }

    fun onSlotGate(gate: AdSlotGate) {
        val live = day()
        if (live.lastGate != gate.rawName) {
            live.lastGate = gate.rawName
        }
    }

    fun onCreativeBound(instanceId: String?) {
        // Reads current without rolling the day, and only updates the latest delivery when its
        // instance id matches.
        current.lastDelivery?.takeIf { instanceId != null && it.instanceId == instanceId }?.isBound = true
    }

    fun onCreativeOutcome(instanceId: String, reason: String) {
        current.lastDelivery?.takeIf { it.instanceId == instanceId }?.outcome = reason
    }

    fun onNoAttempt(reason: String) {
        day().lastNoAttempt = reason
    }

    internal fun onAnalyticsEvent(event: AnalyticsEvent) {
        if (event is AnalyticsEvent.ThirdsPartAdsView) {
            onVpnFlag(event)
            onImpression(event.properties["ad_platform"] as? String)
            return
        }
        if (event == AnalyticsEvent.MainBannerAdShown) {
            onImpression(AdsProvider.AdsProviderRemote.rawName)
            return
        }
        if (event is AnalyticsEvent.MiniAppBannerImpression) {
            onImpression(event.properties["provider"] as? String)
            return
        }

        // Rewarded offers and mini-app requests count as fullscreen requests and are paired with
        // ThirdsPartAdsLoaded loads.
        if (event is AnalyticsEvent.RewardedOfferAccepted) {
            onFullscreenRequested(
                fullscreenPlacementOf(event.properties["ad_placement"] as? String)
            )
            return
        }
        if (event is AnalyticsEvent.MiniAppAdRequested) {
            onFullscreenRequested(adPlacementName(AdPlacement.MINI_APP))
            return
        }

        if (event is AnalyticsEvent.ThirdsPartAdsLoaded) {
            onVpnFlag(event)
            (event.properties["ad_placement"] as? String)
                ?.takeIf { it !in nativePlacementNames }
                ?.let(::onFullscreenLoaded)
            return
        }
        if (event is AnalyticsEvent.ThirdsPartAdsError) {
            onLoadError(event)
            return
        }
        if (event is AnalyticsEvent.ThirdsPartAdsLoad) {
            onVpnFlag(event)
            (event.properties["ad_platform"] as? String)
                ?.let { day().lastLoadPlatform = it }
        }
    }

    private fun onImpression(platform: String?) {
        val live = day()
        live.impressions.incrementAndGet()
        // The first platform that gets an impression each day is kept through compareAndSet.
        if (platform == AdsProvider.AdsProviderCas.rawName) live.hadCasImpression = true
        platform?.let { live.firstImpressionPlatform.compareAndSet(null, it) }
    }

    private fun onFullscreenRequested(placement: String?) {
        placement ?: return
        val live = day()
        live.hadDemand = true
        fullscreenRequested.add(placement)
        // Example: a request for "x" comes after the load for "x". The load entry is found, both
        // entries are cleared, and one delivery is recorded.
        if (fullscreenLoaded.remove(placement)) {
            fullscreenRequested.remove(placement)
            onFullscreenDelivered(live)
        }
    }

    private fun onFullscreenLoaded(placement: String) {
        fullscreenLoaded.add(placement)
        if (fullscreenRequested.remove(placement)) {
            fullscreenLoaded.remove(placement)
            onFullscreenDelivered(day())
        }
    }

    private fun onFullscreenDelivered(live: AdsDayAccumulator) {
        live.hadDelivery = true
        live.lastDelivery = AdsDayDelivery(instanceId = null, isFullscreen = true)
    }

    private fun onLoadError(event: AnalyticsEvent.ThirdsPartAdsError) {
        onVpnFlag(event)
        val live = day()
        // Errors without error_class are not counted, but the VPN flag was already recorded above.
        val errorClass = event.properties["error_class"] as? String ?: return
        live.countError(errorClass)
        if (event.properties["ad_platform"] == AdsProvider.AdsProviderCas.rawName) {
            live.lastCasErrorClass = errorClass
        }
        if (event.properties["ad_internet_available"] == "false") live.hadOfflineError = true
    }

    private fun onVpnFlag(event: AnalyticsEvent) {
        if (event.properties["ad_vpn_available"] == "true") day().hadVpn = true
    }

    private fun fullscreenPlacementOf(placement: String?): String? {
        // The "boosts" placement is reported under the daily check-in placement name.
        if (placement == "boosts") return adPlacementName(AdPlacement.DAILY_CHECK_IN)
        return placement
    }

    private fun onSlotRequested(placement: AdPlacement): AdsDayAccumulator {
        val live = day()
        live.slotRequests.incrementAndGet(placement.ordinal)
        // SDK readiness is captured once per day, at the first slot request.
        if (live.readiness.get() == null) {
            live.readiness.compareAndSet(null, if (AdsManager.isRequiredAdSdkReady()) "ready" else "not_ready")
        }
        return live
    }

    private fun day(): AdsDayAccumulator {
        val now = System.currentTimeMillis()
        val live = current
        // Fast path without locking; most calls stay within the current day.
        if (live.covers(now)) return live
        return roll(now)
    }

    private fun roll(now: Long): AdsDayAccumulator {
        val transition = synchronized(lock) {
            val old = current
            // A second check under the lock, so concurrent callers roll the day only once.
            if (old.covers(now)) return old

            val fresh = AdsDayAccumulator.forTime(now)
            // Visible time is split at the rollover: the old day gets time up to now, and the new
            // day counts from now.
            if (uiCount > 0) {
                val elapsed = SystemClock.elapsedRealtime()
                old.uiMs.addAndGet(elapsed - uiShownSinceMs)
                uiShownSinceMs = elapsed
                fresh.hadUi = true
            }
            // Running ads and their start bucket carry over, because onAdsStarted is not called
            // again.
            if (isAdsRunning) {
                fresh.adsStarted = true
                old.startBucket.get()?.let { fresh.startBucket.set(it) }
            }
            fresh.adFreeCheck = lastAdFreeCheck

            current = fresh
            old to fresh
        }

        val (old, fresh) = transition
        // Only a forward move is reported; if the clock goes back, the accumulator is swapped
        // without a summary.
        if (fresh.day > old.day) {
            onQueue {
                reportDay(old.snapshot())
                writeState()
            }
        }
        return fresh
    }

    private fun reportDay(facts: AdsDayFacts) {
        if (!isLoaded) {
            unreportedDays.add(facts)
            return
        }
        // Days at or before the last reported day are skipped, so restored or repeated days are
        // not reported twice.
        if (lastFinalDay != null && facts.day <= lastFinalDay!!) return
        val report = AdsDayVerdict.report(facts)
        logD("reportDay() | day: ${facts.day}, reason: ${report.reason}")
        AnalyticsManager.trackEvent(AnalyticsEvent.AdsDaySummary(report))
        lastFinalDay = facts.day
        prefs().edit().putString(KEY_LAST_FINAL_DAY, facts.day).apply()
    }

    private fun reportPartialIfMoved() {
        if (!isLoaded) return
        val live = current
        val facts = live.snapshot()
        val report = AdsDayVerdict.report(facts)
        // A partial is sent only when the status differs from the last partial, and at most
        // MAX_PARTIALS (8) times per day.
        if (report.status != facts.lastPartialStatus && facts.partialCount < MAX_PARTIALS) {
            live.lastPartialStatus = report.status
            live.partialCount.incrementAndGet()
            logD("reportPartialIfMoved() | day: ${facts.day}, reason: ${report.reason}")
            AnalyticsManager.trackEvent(AnalyticsEvent.AdsDayPartial(report))
        }
    }

    private fun writeState() {
        // Before loading, writing would overwrite the stored day before it could be merged.
        if (!isLoaded) return
        prefs().edit().putString(KEY_STATE, AdsDayFactsCodec.encode(current.snapshot())).apply()
    }

    private fun onQueue(block: () -> Unit) {
        // Runs the block on the global queue and logs any exception instead of throwing it.
        Utilities.globalQueue.postRunnable {
            catching(block)
        }
    }

    private fun decodeOrNull(raw: String): AdsDayFacts? {
        return try {
            AdsDayFactsCodec.decode(raw)
        } catch (t: Exception) {
            FileLog.e(t)
            null
        }
    }

    private fun catching(block: () -> Unit) {
        try {
            block()
        } catch (t: Exception) {
            FileLog.e(t)
        }
    }

    private fun logD(message: String) {
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} $message")
        }
    }

    private fun logW(message: String) {
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.w("${taggedTimber.tagPrefix} $message")
        }
    }

    private fun prefs(): SharedPreferences {
        return ApplicationLoader.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    private const val PREFS_NAME = "ime_ads_day_ledger"
    private const val KEY_STATE = "state"
    private const val KEY_LAST_FINAL_DAY = "last_final_day"
    private const val DEBOUNCE_MS = 1_000L
    private const val MAX_PARTIALS = 8
    private const val AD_FREE_NONE = "none"
    private const val AD_FREE_SUBSCRIPTION = "subscription"
}
