package com.dalsaLix.storage.domain.storage.ai

import com.dalsaLix.storage.data.locale.prefs.model.ai.chat.AiChatHistoryOptionPrefEntity
import com.dalsaLix.storage.data.locale.prefs.model.ai.chat.AiChatSettingsOptionsGroupPrefEntity
import com.dalsaLix.storage.domain.storage.BasePreferenceHelper

/**
 * AI chat settings and history, kept in shared preferences.
 */
interface AiChatPreferenceHelper : BasePreferenceHelper {
    fun getSettingsOptions(): List<AiChatSettingsOptionsGroupPrefEntity>

    fun setSettingsOptions(value: List<AiChatSettingsOptionsGroupPrefEntity>)

    fun getLastSettingsOptionsFetchTime(): Long

    fun setLastSettingsOptionsFetchTime(time: Long)

    fun getHistoryOptions(): List<AiChatHistoryOptionPrefEntity>

    fun setHistoryOptions(value: List<AiChatHistoryOptionPrefEntity>)

    fun getLastHistoryOptionsFetchTime(): Long

    fun setLastHistoryOptionsFetchTime(time: Long)
}
