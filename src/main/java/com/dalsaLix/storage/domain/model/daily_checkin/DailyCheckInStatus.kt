/*
 * Snapshot of check-in progress whose flags compare today's required and watched ad counts.
 */
package com.dalsaLix.storage.domain.model.daily_checkin

data class DailyCheckInStatus(
    val currentDay: Int,
    val maxDay: Int,
    val adsTodayRequired: Int,
    val adsTodayWatched: Int,
    val secondsUntilNextView: Int,
    val nextExpectedAdType: DailyCheckInAdType?,
    val isStreakBroken: Boolean
) {
    val isCycleCompleted: Boolean
        get() = currentDay == maxDay && adsTodayRequired == adsTodayWatched

    val isTodayCompleted: Boolean
        get() = adsTodayRequired == adsTodayWatched

    /**
     * Needs unwatched ads left and no cooldown, e.g. 2 required, 1 watched, 0 seconds gives true.
     */
    val canWatchAds: Boolean
        get() = adsTodayRequired != adsTodayWatched && secondsUntilNextView == 0
}
