package com.dalsaLix.storage.domain.storage

/**
 * Daily check-in state, kept in shared preferences.
 */
interface DailyCheckInPreferenceHelper : BasePreferenceHelper {
    fun isFeatureEnabled(): Boolean

    fun setFeatureEnabled(value: Boolean)

    fun getDailyCheckInLastShowTime(): Long

    fun setDailyCheckInLastShowTime(value: Long)

    fun getDateWhenDailyCheckInWasSkipped(): Long

    fun setDateWhenDailyCheckInWasSkipped(value: Long)

    fun getCheckboxDismissalsCount(): Int

    fun setCheckboxDismissalsCount(value: Int)

    fun setRemoteDailyCheckInResetId(value: String)

    fun getLocalDailyCheckInResetId(): String

    fun setLocalDailyCheckInResetId(value: String)

    fun getDailyCheckInMode(): String

    fun setDailyCheckInMode(value: String)

    fun getDailyCheckInReminderDelay(): Int

    fun setDailyCheckInReminderDelay(value: Int)

    fun getDailyCheckInDirectAdView(): Boolean

    fun setDailyCheckInDirectAdView(value: Boolean)

    fun getLastReminderBannerAdsWatched(): Int

    fun setLastReminderBannerAdsWatched(value: Int)

    fun getLastReminderBannerCurrentDay(): Int

    fun setLastReminderBannerCurrentDay(value: Int)

    fun getLastReminderBannerDate(): Long

    fun setLastReminderBannerDate(value: Long)

    fun getLastDailyBannerImpressionTime(): Long

    fun setLastDailyBannerImpressionTime(value: Long)

    fun getLastAdWatchTime(): Long

    fun setLastAdWatchTime(value: Long)
}
