/*
 * Keeps daily check-in settings and per-account progress in the SharedPreferences file named by
 * BasePreference. The feature flag, mode, reminder delay, direct ad view and reset ids use keys
 * passed through withEnvironment. Show, skip, banner and ad-watch timestamps and counters use keys
 * passed through withTgAccount. Every getter returns a fixed default when its key is absent, and
 * every setter writes through the put extension helpers imported from data.utils.extentions.
 */
package com.dalsaLix.storage.data.locale.prefs.impl

import android.content.Context
import com.dalsaLix.storage.data.utils.extentions.putBoolean
import com.dalsaLix.storage.data.utils.extentions.putInt
import com.dalsaLix.storage.data.utils.extentions.putLong
import com.dalsaLix.storage.data.utils.extentions.putString
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.storage.DailyCheckInPreferenceHelper

class DailyCheckInPreference(
    context: Context,
    telegramGateway: TelegramGateway
) : BasePreference(
    "ime_daily_checkin_prefs",
    telegramGateway,
    context
), DailyCheckInPreferenceHelper {

    /**
     * Defaults to true, so the feature counts as on until it is turned off.
     */
    override fun isFeatureEnabled(): Boolean =
        getMPref().getBoolean(withEnvironment("feature_enabled"), true)

    override fun setFeatureEnabled(value: Boolean) {
        getMPref().putBoolean(withEnvironment("feature_enabled"), value)
    }

    /**
     * Returns 0 when no show time has been saved under the current account key, so 0 stands for no
     * recorded time.
     */
    override fun getDailyCheckInLastShowTime(): Long {
        return getMPref().getLong(withTgAccount("last_check_in_show_time"), 0)
    }

    override fun setDailyCheckInLastShowTime(value: Long) {
        getMPref().putLong(withTgAccount("last_check_in_show_time"), value)
    }

    override fun getDateWhenDailyCheckInWasSkipped(): Long {
        return getMPref().getLong(withTgAccount("skip_date"), 0)
    }

    override fun setDateWhenDailyCheckInWasSkipped(value: Long) {
        getMPref().putLong(withTgAccount("skip_date"), value)
    }

    /**
     * Starts at 0, and the setter stores exactly the value given, so a caller that counts
     * dismissals must read the count, add one and write it back.
     */
    override fun getCheckboxDismissalsCount(): Int {
        return getMPref().getInt(withTgAccount("checkbox_dismissals_count"), 0)
    }

    override fun setCheckboxDismissalsCount(value: Int) {
        getMPref().putInt(withTgAccount("checkbox_dismissals_count"), value)
    }

    override fun setRemoteDailyCheckInResetId(value: String) {
        getMPref().putString(withEnvironment("remote_daily_checkin_reset_id"), value)
    }

    /**
     * An absent key yields an empty string, and the elvis also maps a null result to an empty
     * string.
     */
    override fun getLocalDailyCheckInResetId(): String {
        return getMPref().getString(withEnvironment("local_daily_checkin_reset_id"), "") ?: ""
    }

    override fun setLocalDailyCheckInResetId(value: String) {
        getMPref().putString(withEnvironment("local_daily_checkin_reset_id"), value)
    }

    /**
     * Falls back to the string banner when unset, while a null result from getString becomes an
     * empty string rather than banner.
     */
    override fun getDailyCheckInMode(): String {
        return getMPref().getString(withEnvironment("daily_checkin_mode"), "banner") ?: ""
    }

    override fun setDailyCheckInMode(value: String) {
        getMPref().putString(withEnvironment("daily_checkin_mode"), value)
    }

    /**
     * Returns 5 when nothing is stored, and the value carries no unit here.
     */
    override fun getDailyCheckInReminderDelay(): Int {
        return getMPref().getInt(withEnvironment("daily_checkin_reminder_delay"), 5)
    }

    override fun setDailyCheckInReminderDelay(value: Int) {
        getMPref().putInt(withEnvironment("daily_checkin_reminder_delay"), value)
    }

    /**
     * Defaults to false, so direct ad view stays off until it is set.
     */
    override fun getDailyCheckInDirectAdView(): Boolean {
        return getMPref().getBoolean(withEnvironment("daily_checkin_direct_ad_view"), false)
    }

    override fun setDailyCheckInDirectAdView(value: Boolean) {
        getMPref().putBoolean(withEnvironment("daily_checkin_direct_ad_view"), value)
    }

    /**
     * The reminder-banner ads-watched count, current day and date are kept under separate
     * per-account keys, so writing one leaves the others unchanged, and each reads 0 when unset.
     */
    override fun getLastReminderBannerAdsWatched(): Int {
        return getMPref().getInt(withTgAccount("last_reminder_banner_ads_watched"), 0)
    }

    override fun setLastReminderBannerAdsWatched(value: Int) {
        getMPref().putInt(withTgAccount("last_reminder_banner_ads_watched"), value)
    }

    override fun getLastReminderBannerCurrentDay(): Int {
        return getMPref().getInt(withTgAccount("last_reminder_banner_current_day"), 0)
    }

    override fun setLastReminderBannerCurrentDay(value: Int) {
        getMPref().putInt(withTgAccount("last_reminder_banner_current_day"), value)
    }

    override fun getLastReminderBannerDate(): Long {
        return getMPref().getLong(withTgAccount("last_reminder_banner_date"), 0)
    }

    override fun setLastReminderBannerDate(value: Long) {
        getMPref().putLong(withTgAccount("last_reminder_banner_date"), value)
    }

    override fun getLastDailyBannerImpressionTime(): Long {
        return getMPref().getLong(withTgAccount("last_daily_banner_impression_time"), 0)
    }

    override fun setLastDailyBannerImpressionTime(value: Long) {
        getMPref().putLong(withTgAccount("last_daily_banner_impression_time"), value)
    }

    /**
     * Like the other per-account timestamps, returns 0 until a time has been written under the
     * current account key.
     */
    override fun getLastAdWatchTime(): Long {
        return getMPref().getLong(withTgAccount("last_ad_watch_time"), 0)
    }

    override fun setLastAdWatchTime(value: Long) {
        getMPref().putLong(withTgAccount("last_ad_watch_time"), value)
    }
}
