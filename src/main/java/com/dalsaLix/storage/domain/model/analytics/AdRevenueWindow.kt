package com.dalsaLix.storage.domain.model.analytics

import com.dalsaLix.storage.domain.storage.AdsPreferenceHelper
import java.util.concurrent.TimeUnit
import kotlin.math.min

object AdRevenueWindow {
    private const val DAYS = 7
    private const val ONE_USD = 1_000_000L
    private const val THOUSAND_USD = 1_000L * ONE_USD

    /**
     * Non-finite or non-positive input gives 0, and results cap at 1,000 USD. For example, 0.0025
     * USD becomes 2,500 micros.
     */
    fun toMicro(usd: Double): Long =
        if (!usd.isFinite() || usd <= 0) (0L) else (usd * ONE_USD).toLong().coerceIn(0, THOUSAND_USD)

    /**
     * Index 0 is today; index 6 is the oldest day still inside the window. Pads with zeros
     * or truncates to [DAYS] entries.
     */
    fun normalize(days: List<Long>): List<Long> {
        if (days.size == DAYS) return days
        return (days + List(DAYS) { 0L }).take(DAYS)
    }

    fun shift(days: List<Long>, steps: Int): List<Long> {
        if (steps <= 0) return normalize(days)
        // Each step pushes a zero in as the new today and drops the oldest day. Seven or more
        // steps clear the whole window.
        return (List(min(steps, DAYS)) { 0L } + normalize(days)).take(DAYS)
    }

    /** Adds to today; non-positive values are ignored. */
    fun add(days: List<Long>, valueMicro: Long): List<Long> {
        if (valueMicro <= 0) return normalize(days)
        val out = normalize(days).toMutableList()
        out[0] += valueMicro
        return out
    }

    fun sum(days: List<Long>): Long = normalize(days).sum()

    /**
     * Whole days elapsed. A missing start or a backwards clock collapses to 0 so the
     * window is never aged by it.
     */
    fun elapsedDaysBetween(startMs: Long, nowMs: Long): Int {
        if (startMs <= 0L || nowMs <= startMs) return 0
        return TimeUnit.MILLISECONDS.toDays(nowMs - startMs).toInt()
    }

    /** Moves the start by whole days, never to "now". */
    fun advanceStart(startMs: Long, steps: Int): Long = startMs + TimeUnit.DAYS.toMillis(steps.toLong())

    fun roll(
        preferences: AdsPreferenceHelper,
        nowMs: Long,
    ): Pair<List<Long>, List<Long>> {
        val start = preferences.adRevenueDayStartTime
        val revenue = preferences.adRevenueDaysMicroUsd
        val impressions = preferences.adImpressionDaysCount
        if (start <= 0L || nowMs < start) {
            // First call, or the wall clock moved backwards: re-anchor instead of shifting.
            preferences.adRevenueDayStartTime = nowMs
            return normalize(revenue) to normalize(impressions)
        }
        val steps = elapsedDaysBetween(start, nowMs)
        // Still the same day: the stored lists come back normalized and nothing is written back.
        if (steps <= 0) return normalize(revenue) to normalize(impressions)
        val shiftedRevenue = shift(revenue, steps)
        val shiftedImpressions = shift(impressions, steps)
        // Advancing by whole days keeps the leftover fraction. With 2.5 days elapsed, the lists
        // shift 2 and the start stays half a day behind now.
        preferences.adRevenueDayStartTime = advanceStart(start, steps)
        preferences.adRevenueDaysMicroUsd = shiftedRevenue
        preferences.adImpressionDaysCount = shiftedImpressions
        return shiftedRevenue to shiftedImpressions
    }
}
