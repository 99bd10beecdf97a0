/*
 * Turns raw ad, audience, timing, install-age, gift, Stars and wallet values into fixed string
 * labels through ordered `when` ladders. The first matching bound wins, so a `<` bound is
 * exclusive and a `<=` bound is inclusive. The functions are pure and stateless and share only the
 * `padded` helper for small counters. No input throws: values below the lowest bound land in the
 * first bucket, and anything past the last bound lands in the catch-all.
 */
package com.dalsaLix.storage.domain.model.analytics

import java.util.concurrent.TimeUnit

/**
 * Maps raw ad metrics to stable bucket names, keeping numeric detail out of analytics
 * events.
 */
object AdsAnalyticsBuckets {
    /**
     * The zero-padded numeric prefixes make the labels sort in the same order as the amounts. For
     * example, 1_500 gives "01_lt_0002" and exactly 5_000 gives "03_0005_001".
     */
    fun revenueBucket(micros: Long): String =
        when {
            micros <= 0L -> "00_none"
            micros < 2_000L -> "01_lt_0002"
            micros < 5_000L -> "02_0002_0005"
            micros < 10_000L -> "03_0005_001"
            micros < 20_000L -> "04_001_002"
            micros < 50_000L -> "05_002_005"
            micros < 100_000L -> "06_005_010"
            micros < 250_000L -> "07_010_025"
            micros < 500_000L -> "08_025_050"
            else -> "09_gte_050"
        }

    fun audienceBucket(monthlySearches: Int?): String =
        when {
            // Null, zero and negative counts all map to "unknown", so the smallest real bucket
            // only covers 1 to 999.
            monthlySearches == null || monthlySearches <= 0 -> "unknown"
            monthlySearches < 1_000 -> "lt_1k"
            monthlySearches < 10_000 -> "1k_10k"
            monthlySearches < 100_000 -> "10k_100k"
            else -> "100k_plus"
        }

    fun loadDurationBucket(durationMs: Long): String =
        when {
            // Negative durations fall into "lt_1s". The upper bounds are exclusive, so exactly
            // 3_000 ms gives "3_8s".
            durationMs < TimeUnit.SECONDS.toMillis(1L) -> "lt_1s"
            durationMs < TimeUnit.SECONDS.toMillis(3L) -> "1_3s"
            durationMs < TimeUnit.SECONDS.toMillis(8L) -> "3_8s"
            durationMs < TimeUnit.SECONDS.toMillis(12L) -> "8_12s"
            durationMs < TimeUnit.SECONDS.toMillis(20L) -> "12_20s"
            durationMs < TimeUnit.SECONDS.toMillis(30L) -> "20_30s"
            durationMs < TimeUnit.SECONDS.toMillis(45L) -> "30_45s"
            durationMs < TimeUnit.SECONDS.toMillis(60L) -> "45_60s"
            durationMs < TimeUnit.SECONDS.toMillis(90L) -> "60_90s"
            else -> "gte_90s"
        }

    fun adAgeBucket(ageMs: Long): String =
        when {
            // Negative ages also give "lt_5s". Exactly 60_000 ms moves to "1_5m".
            ageMs < TimeUnit.SECONDS.toMillis(5L) -> "lt_5s"
            ageMs < TimeUnit.SECONDS.toMillis(30L) -> "5_30s"
            ageMs < TimeUnit.MINUTES.toMillis(1L) -> "30_60s"
            ageMs < TimeUnit.MINUTES.toMillis(5L) -> "1_5m"
            ageMs < TimeUnit.MINUTES.toMillis(20L) -> "5_20m"
            ageMs < TimeUnit.MINUTES.toMillis(60L) -> "20_60m"
            else -> "gte_60m"
        }

    fun impressionsBucket(count: Long): String =
        when {
            // Zero and negative counts share "00_none". A count of 2 gives "01_1_2" and 3 gives
            // "02_3_7".
            count <= 0L -> "00_none"
            count < 3L -> "01_1_2"
            count < 8L -> "02_3_7"
            count < 20L -> "03_8_19"
            count < 50L -> "04_20_49"
            count < 100L -> "05_50_99"
            count < 200L -> "06_100_199"
            count < 400L -> "07_200_399"
            else -> "08_gte_400"
        }

    /** Impression rank; values below 1 are treated as 1. */
    fun impressionRankBucket(rank: Int): String =
        when {
            // Ranks up to 30 keep their own two-digit label, so 7 gives "07". Zero and negative
            // ranks become "01" through `padded`.
            rank <= 30 -> rank.padded()
            rank <= 40 -> "31_40"
            rank <= 50 -> "41_50"
            rank <= 75 -> "51_75"
            rank <= 100 -> "76_100"
            else -> "gte_101"
        }

    /** Impression index within the session; values below 1 are treated as 1. */
    fun sessionImpressionIndexBucket(index: Int): String =
        when {
            // Indexes up to 20 each get their own label, and larger ones are grouped.
            index <= 20 -> index.padded()
            index <= 30 -> "21_30"
            index <= 50 -> "31_50"
            else -> "gte_51"
        }

    /** How many times this creative has been shown; values below 1 are treated as 1. */
    fun creativeRepeatBucket(repeat: Int): String =
        when {
            // A repeat of 0 or less is labelled "01", the same as a first showing.
            repeat <= 20 -> repeat.padded()
            repeat <= 30 -> "21_30"
            else -> "gte_31"
        }

    /** Null means this is the first impression tracked. */
    fun timeSincePrevImpressionBucket(deltaMs: Long?): String =
        when {
            // A null delta is checked first, so it never reaches the numeric comparisons. A
            // negative delta lands in "lt_2s".
            deltaMs == null -> "first"
            deltaMs < TimeUnit.SECONDS.toMillis(2L) -> "lt_2s"
            deltaMs < TimeUnit.SECONDS.toMillis(5L) -> "2_5s"
            deltaMs < TimeUnit.SECONDS.toMillis(10L) -> "5_10s"
            deltaMs < TimeUnit.SECONDS.toMillis(30L) -> "10_30s"
            deltaMs < TimeUnit.MINUTES.toMillis(1L) -> "30_60s"
            deltaMs < TimeUnit.MINUTES.toMillis(3L) -> "1_3m"
            deltaMs < TimeUnit.MINUTES.toMillis(10L) -> "3_10m"
            deltaMs < TimeUnit.MINUTES.toMillis(30L) -> "10_30m"
            else -> "gte_30m"
        }

    fun visibleMsBucket(visibleMs: Long): String =
        when {
            // Exactly 250 ms gives "250_500ms", and exactly 60_000 ms gives "gte_60s".
            visibleMs < 250L -> "lt_250ms"
            visibleMs < 500L -> "250_500ms"
            visibleMs < TimeUnit.SECONDS.toMillis(1L) -> "500_1000ms"
            visibleMs < TimeUnit.SECONDS.toMillis(2L) -> "1_2s"
            visibleMs < TimeUnit.SECONDS.toMillis(5L) -> "2_5s"
            visibleMs < TimeUnit.SECONDS.toMillis(15L) -> "5_15s"
            visibleMs < TimeUnit.SECONDS.toMillis(60L) -> "15_60s"
            else -> "gte_60s"
        }

    fun maxVisiblePctBucket(maxRatio: Int): String =
        when {
            // Any value of 100 or more, including values above 100, collapses into "100".
            // Negatives give "lt_30".
            maxRatio < 30 -> "lt_30"
            maxRatio < 50 -> "30_49"
            maxRatio < 75 -> "50_74"
            maxRatio < 100 -> "75_99"
            else -> "100"
        }

    /** App age in whole days. */
    fun installAgeBucket(ageDays: Long): String =
        when {
            // Negative ages are labelled "d0". Exactly 7 days is still "d4_7".
            ageDays <= 0L -> "d0"
            ageDays == 1L -> "d1"
            ageDays <= 3L -> "d2_3"
            ageDays <= 7L -> "d4_7"
            ageDays <= 14L -> "d8_14"
            ageDays <= 30L -> "d15_30"
            ageDays <= 90L -> "d31_90"
            else -> "gte_91"
        }

    fun giftsBucket(count: Int): String =
        when {
            // Zero and negative counts are also labelled "1_3", because nothing handles them
            // separately.
            count <= 3 -> "1_3"
            count <= 10 -> "4_10"
            else -> "11_plus"
        }

    fun starsTopupBucket(stars: Long): String =
        when {
            stars < 100L -> "lt_100"
            stars < 500L -> "100_500"
            stars < 2_500L -> "500_2500"
            else -> "gte_2500"
        }

    fun walletBalanceBucket(nanoUsd: Long): String {
        // Integer division truncates to whole dollars. For example, 9_999_999_999 gives 9, which
        // is "lt_10", and any positive balance under one dollar gives 0, which is also "lt_10".
        val dollars = nanoUsd / 1_000_000_000L
        return when {
            // The sign check uses the raw value, so only non-positive balances are labelled
            // "zero".
            nanoUsd <= 0L -> "zero"
            dollars < 10L -> "lt_10"
            dollars < 100L -> "10_100"
            dollars < 1_000L -> "100_1000"
            else -> "1000_plus"
        }
    }

    /**
     * Raises values below 1 to 1 and left-pads to two digits, so 0 gives "01", 5 gives "05" and 25
     * gives "25".
     */
    private fun Int.padded(): String = coerceAtLeast(1).toString().padStart(2, '0')
}
