package com.dalsaLix.storage.domain.model.analytics

import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import java.util.Locale
import java.util.concurrent.TimeUnit

// Maps an ad placement to its analytics value.
fun adPlacementName(placement: AdPlacement): String = when (placement) {
    AdPlacement.STORIES -> "story"
    AdPlacement.CHANNEL -> "chat"
    AdPlacement.CHANNEL_OPEN -> "channel_open"
    AdPlacement.ARCHIVE -> "archive"
    AdPlacement.SEARCH -> "search"
    AdPlacement.CHATS_LIST -> "chats_list"
    AdPlacement.BOT -> "bot"
    AdPlacement.INTEPROST -> "interpost"
    AdPlacement.AI_CREDITS -> "ai_credits"
    AdPlacement.DAILY_CHECK_IN -> "daily_check_in"
    AdPlacement.MAIN_BANNER -> "main_banner"
    AdPlacement.MINI_APP -> "mini_app"
    AdPlacement.INTRO_DEMO_PREMIUM -> "intro_demo_premium"
    AdPlacement.APP_OPEN -> "app_open"
    AdPlacement.VIDEO_OVERLAY -> "video_overlay"
    AdPlacement.POOL -> "pool"
}

/**
 * Null, empty and whitespace-only strings all become "unknown".
 */
private fun String?.orUnknownAdValue(): String = this?.takeIf { it.isNotBlank() } ?: "unknown"

/**
 * Kind "load" with code 3 gives "load_3"; a null code gives "load_unknown".
 */
private fun buildErrorKey(
    kind: String?,
    code: Int?,
): String =
    if (code == null) {
        "${kind}_unknown"
    } else {
        "${kind}_$code"
    }

// Stores the ad source lowercased, or "unknown" when it is missing or blank.
private fun HashMap<String, Any>.putAdSource(source: String?) {
    this["ad_source"] = source.orUnknownAdValue().lowercase(Locale.US)
}

private fun HashMap<String, Any>.putVisibility(
    visibleMs: Long,
    maxVisiblePct: Int,
) {
    this["visible_ms_bucket"] = AdsAnalyticsBuckets.visibleMsBucket(visibleMs)
    // The raw value is clamped to 0..600000 ms (10 minutes), while the bucket above gets the
    // unclamped value.
    this["visible_ms"] = visibleMs.coerceIn(0L, 600_000L)
    this["max_visible_pct_bucket"] = AdsAnalyticsBuckets.maxVisiblePctBucket(maxVisiblePct)
}

private fun HashMap<String, Any>.putViewableThresholds(
    viewableMinMs: Long,
    viewableMinPct: Int,
) {
    // Stored as strings, unlike the numeric visible_ms.
    this["viewable_min_ms_applied"] = viewableMinMs.toString()
    this["viewable_min_pct_applied"] = viewableMinPct.toString()
}

private fun HashMap<String, Any>.putImpressionCounters(counters: AdImpressionCounters?) {
    // Null counters add no keys; creative_repeat_bucket is added only when creativeRepeat is
    // non-null.
    if (counters == null) return
    this["imp_rank_bucket"] = AdsAnalyticsBuckets.impressionRankBucket(counters.rank)
    // Capped at 500; the rank bucket above is computed from the uncapped rank.
    this["imp_rank"] = counters.rank.coerceAtMost(500)
    this["time_since_prev_impression_bucket"] = AdsAnalyticsBuckets.timeSincePrevImpressionBucket(counters.timeSincePrevMs)
    this["session_imp_index_bucket"] = AdsAnalyticsBuckets.sessionImpressionIndexBucket(counters.sessionIndex)
    counters.creativeRepeat?.let { value ->
        this["creative_repeat_bucket"] = AdsAnalyticsBuckets.creativeRepeatBucket(value)
    }
}

private fun HashMap<String, Any>.putLoadDuration(durationMs: Long?) {
    // Null leaves both duration keys out rather than writing a placeholder.
    if (durationMs == null) return
    this["load_duration_ms"] = durationMs
    this["load_duration_bucket"] = AdsAnalyticsBuckets.loadDurationBucket(durationMs)
}

// Maps the day report to the event property keys.
internal fun AdsDayReport.toProperties(): HashMap<String, String> =
    hashMapOf(
        "status" to status,
        "reason" to reason,
        "day" to day,
        "key" to readiness,
        "error_class" to errorClass,
        "ad_placement" to placement,
        "ad_platform" to platform,
        "age_bucket" to uiTimeBucket,
        "load_duration_bucket" to startDurationBucket,
        "imp_rank_bucket" to impressionsBucket,
        "ad_vpn_available" to isVpnSeen.toString(),
        "ad_internet_available" to isInternetAvailable.toString(),
    )

/**
 * Each upper bound is exclusive: 999 ms is "lt_1s", 1000 ms is "1_3s", exactly 15 minutes is
 * "gte_15m". Negative values fall in "lt_1s".
 */
internal fun connectionDurationBucket(durationMs: Long): String =
    when {
        durationMs < TimeUnit.SECONDS.toMillis(1) -> "lt_1s"
        durationMs < TimeUnit.SECONDS.toMillis(3) -> "1_3s"
        durationMs < TimeUnit.SECONDS.toMillis(5) -> "3_5s"
        durationMs < TimeUnit.SECONDS.toMillis(10) -> "5_10s"
        durationMs < TimeUnit.SECONDS.toMillis(20) -> "10_20s"
        durationMs < TimeUnit.SECONDS.toMillis(30) -> "20_30s"
        durationMs < TimeUnit.MINUTES.toMillis(1) -> "30_60s"
        durationMs < TimeUnit.MINUTES.toMillis(2) -> "1_2m"
        durationMs < TimeUnit.MINUTES.toMillis(5) -> "2_5m"
        durationMs < TimeUnit.MINUTES.toMillis(15) -> "5_15m"
        else -> "gte_15m"
    }
