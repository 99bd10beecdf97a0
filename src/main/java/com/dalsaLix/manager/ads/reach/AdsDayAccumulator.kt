/*
 * Collects one local calendar day's ad facts in atomic counters and volatile fields, so several
 * threads can write at once. forTime builds the accumulator for the day that holds a timestamp,
 * and callers can use covers to see whether an event belongs to it. An earlier part of the same
 * day can be absorbed, and snapshot folds the live columns over that part into one AdsDayFacts.
 * Counts are added and flags are OR-ed. Fields named last prefer the live value, while
 * startBucket, readiness and firstImpressionPlatform prefer the absorbed value.
 */
package com.dalsaLix.manager.ads.reach

import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.analytics.adPlacementName
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicIntegerArray
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * The live accumulator for one day interval. Facts of an earlier part of the same day can be
 * [absorb]ed; [snapshot] merges them with the accumulator's own columns, over a default baseline
 * when nothing was absorbed.
 *
 * covers() is half-open [startMs, endMs), so an event at exactly midnight belongs to the new day.
 */
class AdsDayAccumulator(
    val day: String,
    private val startMs: Long,
    private val endMs: Long,
) {

    fun covers(timestampMs: Long): Boolean = timestampMs >= startMs && timestampMs < endMs

    val uiMs = AtomicLong()

    val startBucket = AtomicReference<String?>()
    /**
     * Holds one counter per AdPlacement, indexed by ordinal in the order of placements;
     * liveSlotRequests maps each index back to a placement name.
     */
    val slotRequests = AtomicIntegerArray(placements.size)
    val readiness = AtomicReference<String?>()
    val impressions = AtomicInteger()
    val firstImpressionPlatform = AtomicReference<String?>()
    /**
     * Counters are created on the first countError for a class, so only classes that were seen
     * have keys.
     */
    private val errorClasses = ConcurrentHashMap<String, AtomicInteger>()

    @Volatile var adsStarted = false
    @Volatile var lastStartBlock: String? = null
    @Volatile var hadUi = false
    @Volatile var adFreeCheck: String? = null
    @Volatile var chatsListOpened = false
    @Volatile var lastGate: String? = null
    @Volatile var hadDemand = false
    @Volatile var lastRule: String? = null
    @Volatile var hadDelivery = false
    @Volatile var lastDelivery: AdsDayDelivery? = null
    @Volatile var hadCasImpression = false
    @Volatile var lastLoadPlatform: String? = null
    @Volatile var lastCasErrorClass: String? = null
    @Volatile var lastNoAttempt: String? = null
    @Volatile var hadOfflineError = false
    @Volatile var hadVpn = false
    @Volatile var lastPartialStatus: String? = null
    val partialCount = AtomicInteger()

    /**
     * Null until absorb is called; snapshot then merges over an empty AdsDayFacts for this day.
     */
    @Volatile private var earlier: AdsDayFacts? = null

    /** A back-filled part's state, merged beneath the accumulator's own columns. */
    fun absorb(earlier: AdsDayFacts) {
        // Assignment replaces any part absorbed before, so only the last absorbed part is merged.
        this.earlier = earlier
    }

    fun snapshot(): AdsDayFacts {
        val baseline = earlier ?: AdsDayFacts(day)
        // The absorbed part comes earlier in the day, so first-seen fields keep its value and
        // last-seen fields keep the live one. For example, baseline impressions 3 plus live 2
        // gives 5, and a null baseline startBucket lets the live bucket through.
        return AdsDayFacts(
            day = day,
            hadUi = hadUi || baseline.hadUi,
            uiMs = uiMs.get() + baseline.uiMs,
            adsStarted = adsStarted || baseline.adsStarted,
            startBucket = baseline.startBucket ?: startBucket.get(),
            lastStartBlock = lastStartBlock ?: baseline.lastStartBlock,
            adFreeCheck = adFreeCheck ?: baseline.adFreeCheck,
            chatsListOpened = chatsListOpened || baseline.chatsListOpened,
            lastGate = lastGate ?: baseline.lastGate,
            // Counts of the back-filled part and the live counters are added
            slotRequests = mergeCounts(liveSlotRequests(), baseline.slotRequests),
            hadDemand = hadDemand || baseline.hadDemand,
            lastRule = lastRule ?: baseline.lastRule,
            readiness = baseline.readiness ?: readiness.get(),
            hadDelivery = hadDelivery || baseline.hadDelivery,
            deliveryFate = lastDelivery?.fate ?: baseline.deliveryFate,
            impressions = impressions.get() + baseline.impressions,
            hadCasImpression = hadCasImpression || baseline.hadCasImpression,
            firstImpressionPlatform = baseline.firstImpressionPlatform ?: firstImpressionPlatform.get(),
            lastLoadPlatform = lastLoadPlatform ?: baseline.lastLoadPlatform,
            errorClasses = mergeCounts(
                errorClasses.mapValues { it.value.get() },
                baseline.errorClasses,
            ),
            lastCasErrorClass = lastCasErrorClass ?: baseline.lastCasErrorClass,
            lastNoAttempt = lastNoAttempt ?: baseline.lastNoAttempt,
            hadOfflineError = hadOfflineError || baseline.hadOfflineError,
            hadVpn = hadVpn || baseline.hadVpn,
            lastPartialStatus = lastPartialStatus ?: baseline.lastPartialStatus,
            partialCount = partialCount.get() + baseline.partialCount,
        )
    }

    /**
     * Kotlin's getOrPut on a ConcurrentMap never replaces an existing counter, so racing callers
     * all increment the same AtomicInteger.
     */
    fun countError(errorClass: String) {
        errorClasses.getOrPut(errorClass) { AtomicInteger() }.incrementAndGet()
    }

    /**
     * Placements with zero requests are left out, so only requested placements appear as keys.
     */
    private fun liveSlotRequests(): Map<String, Int> = buildMap {
        placements.forEachIndexed { index, placement ->
            val count = slotRequests.get(index)
            if (count > 0) put(adPlacementName(placement), count)
        }
    }

    /**
     * Uses the union of keys and counts a missing side as 0. For example, live {a=2} and earlier
     * {a=1, b=4} give {a=3, b=4}.
     */
    private fun mergeCounts(live: Map<String, Int>, earlier: Map<String, Int>): Map<String, Int> =
        (live.keys + earlier.keys).associateWith { (live[it] ?: 0) + (earlier[it] ?: 0) }

    companion object {
        private val placements = AdPlacement.entries

        /**
         * Builds the accumulator for the calendar day in the default time zone that contains
         * timeMs.
         */
        fun forTime(timeMs: Long): AdsDayAccumulator {
            val calendar = Calendar.getInstance().apply { timeInMillis = timeMs }
            calendar.apply {
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            val startMs = calendar.timeInMillis
            // Locale.US keeps ASCII digits whatever the device locale; Calendar.MONTH is
            // zero-based, so month index 2 is written as 03.
            val day = "%04d-%02d-%02d".format(
                Locale.US,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
            )
            // Adding one calendar day instead of a fixed 24 hours keeps endMs at the next local
            // midnight on daylight-saving days that last 23 or 25 hours.
            calendar.add(Calendar.DAY_OF_MONTH, 1)
            return AdsDayAccumulator(day, startMs, calendar.timeInMillis)
        }
    }
}
