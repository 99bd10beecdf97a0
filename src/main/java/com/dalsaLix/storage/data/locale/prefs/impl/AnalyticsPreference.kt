/*
 * Stores analytics timestamps and flags in the ime_analytics_prefs file. Each key is prefixed by
 * withTgAccount with the account id the Telegram gateway reports as selected at call time, because
 * no scope is passed to BasePreference. Each getter and setter pair uses the same literal key, so
 * switching accounts changes which values are seen, while the other account's values stay in the
 * file.
 */
package com.dalsaLix.storage.data.locale.prefs.impl

import android.content.Context
import com.dalsaLix.storage.data.utils.extentions.putBoolean
import com.dalsaLix.storage.data.utils.extentions.putLong
import com.dalsaLix.storage.data.utils.extentions.putString
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.storage.AnalyticsPreferenceHelper

/**
 * Analytics bookkeeping, stored per Telegram account.
 */
class AnalyticsPreference(
    context: Context,
    telegramGateway: TelegramGateway,
) : BasePreference(
    preferenceName = "ime_analytics_prefs",
    telegramGateway = telegramGateway,
    context = context,
), AnalyticsPreferenceHelper {

    /**
     * For selected account 123 the key becomes 123_telegram_account_age_bucket. The getter returns
     * null until a bucket has been set.
     */
    override val telegramAccountAgeBucket: String?
        get() = mPref.getString(withTgAccount("telegram_account_age_bucket"), null)

    /**
     * Each setter spells its key string again, so renaming a key means changing both the getter
     * and the setter, and existing installs keep their value under the old name.
     */
    override fun setTelegramAccountAgeBucket(value: String) = mPref.putString(withTgAccount("telegram_account_age_bucket"), value)

    /**
     * The Long getters return 0L when the key is absent, for example after switching to an account
     * that has nothing recorded.
     */
    override val telegramAccountAgeCheckTime: Long
        get() = mPref.getLong(withTgAccount("telegram_account_age_check_time"), 0L)

    override fun setTelegramAccountAgeCheckTime(value: Long) = mPref.putLong(withTgAccount("telegram_account_age_check_time"), value)

    override val adProfileTgWalletLastCheckTime: Long
        get() = mPref.getLong(withTgAccount("ad_profile_tg_wallet_last_check_time"), 0L)

    override fun setAdProfileTgWalletLastCheckTime(value: Long) = mPref.putLong(withTgAccount("ad_profile_tg_wallet_last_check_time"), value)

    override val adProfileTgWalletLastUpdateTime: Long
        get() = mPref.getLong(withTgAccount("ad_profile_tg_wallet_last_update_time"), 0L)

    override fun setAdProfileTgWalletLastUpdateTime(value: Long) = mPref.putLong(withTgAccount("ad_profile_tg_wallet_last_update_time"), value)

    override val adProfileGiftsLastUpdateTime: Long
        get() = mPref.getLong(withTgAccount("ad_profile_gifts_last_update_time"), 0L)

    override fun setAdProfileGiftsLastUpdateTime(value: Long) = mPref.putLong(withTgAccount("ad_profile_gifts_last_update_time"), value)

    override val adProfileChannelsLastUpdateTime: Long
        get() = mPref.getLong(withTgAccount("ad_profile_channels_last_update_time"), 0L)

    override fun setAdProfileChannelsLastUpdateTime(value: Long) = mPref.putLong(withTgAccount("ad_profile_channels_last_update_time"), value)

    override val openAsPremiumUserLastUpdateTime: Long
        get() = mPref.getLong(withTgAccount("open_as_premium_user_last_update_time"), 0L)

    override fun setOpenAsPremiumUserLastUpdateTime(value: Long) = mPref.putLong(withTgAccount("open_as_premium_user_last_update_time"), value)

    override val openAsForkPremiumUserLastUpdateTime: Long
        get() = mPref.getLong(withTgAccount("open_as_fork_premium_user_last_update_time"), 0L)

    override fun setOpenAsForkPremiumUserLastUpdateTime(value: Long) = mPref.putLong(withTgAccount("open_as_fork_premium_user_last_update_time"), value)

    override val activeDesktopUserLastUpdateTime: Long
        get() = mPref.getLong(withTgAccount("active_desktop_user_last_update_time"), 0L)

    override fun setActiveDesktopUserLastUpdateTime(value: Long) = mPref.putLong(withTgAccount("active_desktop_user_last_update_time"), value)

    override val multiPanelIsEnabledLastUpdateTime: Long
        get() = mPref.getLong(withTgAccount("multi_panel_is_enabled_last_update_time"), 0L)

    override fun setMultiPanelIsEnabledLastUpdateTime(value: Long) = mPref.putLong(withTgAccount("multi_panel_is_enabled_last_update_time"), value)

    /**
     * Returns false until it is set for the selected account; a value stored for one account
     * doesn't carry over to another.
     */
    override val isUserLoginFinishedSent: Boolean
        get() = mPref.getBoolean(withTgAccount("is_user_login_finished_sent"), false)

    override fun setUserLoginFinishedSent(value: Boolean) = mPref.putBoolean(withTgAccount("is_user_login_finished_sent"), value)
}
