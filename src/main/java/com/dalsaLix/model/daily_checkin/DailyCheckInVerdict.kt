package com.dalsaLix.model.daily_checkin

import com.dalsaLix.manager.ads.AdRewardedType

/**
 * Result of evaluating the daily check‑in gate.
 */
sealed class DailyCheckInVerdict {
    /** User can watch the next rewarded ad right now. */
    data class CanWatchAd(private val adType: AdRewardedType) : DailyCheckInVerdict()

    /** User must wait [secondsRemaining] before the next ad. */
    data class CooldownActive(val secondsRemaining: Int) : DailyCheckInVerdict()

    /** User watched all required ads. */
    object AllAdsWatched : DailyCheckInVerdict()

    /** The check-in is already completed. */
    object AlreadyCompleted : DailyCheckInVerdict()

    /** Premium user: no ads required. */
    object PremiumUserNoAdsRequired : DailyCheckInVerdict()

    /** True while an ad is available now or after the cooldown. */
    fun canWatchAd(): Boolean = this is CanWatchAd || this is CooldownActive
}
