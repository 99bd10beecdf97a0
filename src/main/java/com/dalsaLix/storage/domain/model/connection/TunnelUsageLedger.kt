package com.dalsaLix.storage.domain.model.connection

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import kotlin.math.min

/**
 * Folds tunnelled intervals into a [TunnelUsage] ledger.
 *
 * Only [TunnelUsage.totalMs] is ever added to directly; the "days" counter
 * is a judgment over that accumulation (30+ minutes tunnelled on one day)
 * and is therefore always derived, never edited on its own.
 *
 * Pure and time-zone aware.
 */
object TunnelUsageLedger {

    /**
     * Inclusive: a day with exactly 30 minutes (1,800,000 ms) counts.
     */
    private val DAY_THRESHOLD_MS = TimeUnit.MINUTES.toMillis(30)

    /**
     * Adds the interval `[startMs, endMs)` to [usage]. Intervals are clipped
     * at local-day boundaries so a session spanning midnight credits each
     * day's own `dayMs`; the qualifying-day count increments exactly once
     * per day, on the first clip that pushes that day's total to 30 minutes.
     *
     * Empty or inverted intervals add nothing. Intervals for a day earlier
     * than the one recorded still add to the lifetime total.
     */
    fun add(
        usage: TunnelUsage,
        startMs: Long,
        endMs: Long,
        zone: ZoneId,
    ): TunnelUsage {
        // Each pass credits one local day, so an interval spanning several days is folded in day
        // by day.
        var result = usage
        var cursorMs = startMs

        while (cursorMs < endMs) {
            val dayStart = Instant.ofEpochMilli(cursorMs)
                .atZone(zone)
                .toLocalDate()
            // atStartOfDay in the zone handles 23- and 25-hour DST days; nextDayStartMs is always
            // past cursorMs, so the loop ends.
            val nextDayStartMs = dayStart.plusDays(1)
                .atStartOfDay(zone)
                .toInstant()
                .toEpochMilli()
            // Example: 23:50 to 00:40 credits 10 minutes to the first day and 40 to the next,
            // which then qualifies.
            val clippedEndMs = min(endMs, nextDayStartMs)

            result = addToDay(
                usage = result,
                dayEpoch = dayStart.toEpochDay(),
                deltaMs = clippedEndMs - cursorMs,
            )
            cursorMs = clippedEndMs
        }

        return result
    }

    private fun addToDay(
        usage: TunnelUsage,
        dayEpoch: Long,
        deltaMs: Long,
    ): TunnelUsage {
        val newTotalMs = usage.totalMs + deltaMs

        // Late arrival for an already rolled-past day: credit the lifetime
        // total only; the per-day ledger is gone and must not be resurrected.
        if (dayEpoch < usage.day) {
            return usage.copy(totalMs = newTotalMs)
        }

        // New day rollover: start a fresh per-day counter; the day qualifies
        // only if this clip alone already reaches the threshold.
        if (dayEpoch > usage.day) {
            return usage.copy(
                totalMs = newTotalMs,
                days = usage.days + if (deltaMs >= DAY_THRESHOLD_MS) 1 else 0,
                day = dayEpoch,
                dayMs = deltaMs,
            )
        }

        // Same day: increment exactly when this clip crosses the threshold.
        val newDayMs = usage.dayMs + deltaMs
        // Requiring the old total below the threshold stops later clips on an already qualifying
        // day from counting it again.
        val crossed = usage.dayMs < DAY_THRESHOLD_MS && newDayMs >= DAY_THRESHOLD_MS

        return usage.copy(
            totalMs = newTotalMs,
            days = usage.days + if (crossed) 1 else 0,
            dayMs = newDayMs,
        )
    }
}
