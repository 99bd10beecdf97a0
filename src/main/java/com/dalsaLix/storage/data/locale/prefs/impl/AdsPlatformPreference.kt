/*
 * Stores the ads-platform bot username, bot id, app link and feature flag in the SharedPreferences
 * file that BasePreference opens under the given name. Every key is passed through withEnvironment
 * before it is read or written. Getters return the stored value or a built-in default, and setters
 * write with apply(), which updates memory at once and saves to disk in the background.
 */
package com.dalsaLix.storage.data.locale.prefs.impl

import android.content.Context
import com.dalsaLix.storage.common.AppConfiguration
import com.dalsaLix.storage.data.manager.common.EnvironmentManager
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.storage.AdsPlatformPreferenceHelper

class AdsPlatformPreference(
    context: Context,
    telegramGateway: TelegramGateway
) : BasePreference(
    "ime_ads_platform_prefs",
    telegramGateway,
    context
), AdsPlatformPreferenceHelper {

    override var botUsername: String?
        get() {
            // When the key is absent the AppConfiguration default is returned, and the elvis turns
            // a null result into an empty string, so the getter never yields null despite its
            // nullable type.
            return getMPref().getString(
                withEnvironment("bot_username"),
                AppConfiguration.AdsPlatform.getBotUsername()
            ) ?: ""
        }
        set(value) {
            getMPref().edit().putString(withEnvironment("bot_username"), value).apply()
        }

    override var botId: Long
        get() {
            // The fallback id is chosen from EnvironmentManager.isProductionActive() on each read,
            // so it is never stored until the setter runs.
            return getMPref().getLong(
                withEnvironment("bot_id"),
                if (EnvironmentManager.isProductionActive())
                    8415347052L
                else
                    8582833791L
            )
        }
        set(value) {
            getMPref().edit().putLong(withEnvironment("bot_id"), value).apply()
        }

    override var appLink: String?
        get() {
            return getMPref().getString(
                withEnvironment("app_link"),
                AppConfiguration.AdsPlatform.getAppLink()
            ) ?: ""
        }
        set(value) {
            getMPref().edit().putString(withEnvironment("app_link"), value).apply()
        }

    override var isFeatureEnabled: Boolean
        get() {
            // Reads true when nothing has been saved, so the feature counts as on until it is
            // turned off.
            return getMPref().getBoolean(withEnvironment("feature_enabled"), true)
        }
        set(value) {
            getMPref().edit().putBoolean(withEnvironment("feature_enabled"), value).apply()
        }
}
