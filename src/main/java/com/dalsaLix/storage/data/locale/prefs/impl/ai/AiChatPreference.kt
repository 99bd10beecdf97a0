/*
 * Caches AI chat settings option groups and history options as JSON lists in "ime_ai_chat_prefs",
 * each with a last-fetch time stored as a Long. Unlike the bot preferences, reads here do not
 * catch decode errors. A missing key decodes "[]" to an empty list, but malformed stored text
 * makes the exception reach the caller.
 */
package com.dalsaLix.storage.data.locale.prefs.impl.ai

import android.content.Context

import com.dalsaLix.storage.data.locale.prefs.impl.BasePreference
import com.dalsaLix.storage.data.locale.prefs.model.ai.chat.AiChatHistoryOptionPrefEntity
import com.dalsaLix.storage.data.locale.prefs.model.ai.chat.AiChatSettingsOptionsGroupPrefEntity
import com.dalsaLix.storage.data.utils.extentions.putLong
import com.dalsaLix.storage.data.utils.extentions.putString
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.storage.ai.AiChatPreferenceHelper

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal class AiChatPreference(
    context: Context,
    telegramGateway: TelegramGateway,
    private val json: Json,
) : BasePreference(
    "ime_ai_chat_prefs",
    telegramGateway,
    context,
), AiChatPreferenceHelper {

    /**
     * The element type for decoding comes from the declared return type. Any stored text that is
     * not a valid list of groups throws.
     */
    override fun getSettingsOptions(): List<AiChatSettingsOptionsGroupPrefEntity> {
        return json.decodeFromString(
            mPref.getString("settings_options", "[]") ?: "",
        )
    }

    override fun setSettingsOptions(value: List<AiChatSettingsOptionsGroupPrefEntity>) {
        mPref.putString(
            "settings_options",
            json.encodeToString(value),
        )
    }

    /**
     * Returns 0L when no fetch has been recorded.
     */
    override fun getLastSettingsOptionsFetchTime(): Long {
        return mPref.getLong("last_settings_options_fetch_time", 0L)
    }

    override fun setLastSettingsOptionsFetchTime(time: Long) {
        mPref.putLong("last_settings_options_fetch_time", time)
    }

    /**
     * Decoding behaves as in getSettingsOptions: "[]" when the key is absent, and an exception
     * propagates on invalid text.
     */
    override fun getHistoryOptions(): List<AiChatHistoryOptionPrefEntity> {
        return json.decodeFromString(
            mPref.getString("history_options", "[]") ?: "",
        )
    }

    override fun setHistoryOptions(value: List<AiChatHistoryOptionPrefEntity>) {
        mPref.putString(
            "history_options",
            json.encodeToString(value),
        )
    }

    override fun getLastHistoryOptionsFetchTime(): Long {
        return mPref.getLong("last_history_options_fetch_time", 0L)
    }

    override fun setLastHistoryOptionsFetchTime(time: Long) {
        mPref.putLong("last_history_options_fetch_time", time)
    }
}
