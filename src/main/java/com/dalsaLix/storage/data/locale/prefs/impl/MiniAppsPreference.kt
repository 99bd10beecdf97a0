/*
 * Holds the time of the last mini apps sync in the "ime_mini_apps_prefs" file that BasePreference
 * opens.
 */
package com.dalsaLix.storage.data.locale.prefs.impl

import android.content.Context
import com.dalsaLix.storage.data.utils.extentions.putLong
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.storage.MiniAppsPreferenceHelper

/**
 * The sync time is stored per Telegram account.
 */
class MiniAppsPreference(
    context: Context,
    telegramGateway: TelegramGateway,
) : BasePreference(
    preferenceName = "ime_mini_apps_prefs",
    telegramGateway = telegramGateway,
    context = context,
), MiniAppsPreferenceHelper {

    /**
     * The getter and setter must build the same key through withTgAccount, or a written time is
     * never read back; before any write, the getter returns 0.
     */
    override var miniAppsSyncingLastTime: Long
        get() = mPref.getLong(withTgAccount("mini_apps_syncing_last_time"), 0L)
        set(value) = mPref.putLong(withTgAccount("mini_apps_syncing_last_time"), value)
}
