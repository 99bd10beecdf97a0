package com.dalsaLix.storage.data.locale.prefs.model.ai.chat

import kotlinx.serialization.Serializable

// Written by data-net for the AI chat's stored options (AiChatPreference reads and writes it).
/** One settings group of the AI chat, as stored: its type name and its options. */
@Serializable
data class AiChatSettingsOptionsGroupPrefEntity(
    val type: String,
    val options: List<AiChatSettingsOptionPrefEntity>,
)

@Serializable
data class AiChatSettingsOptionPrefEntity(
    val id: String,
    val name: String,
    val iconUrl: String,
    val isDefault: Boolean,
    val isPremiumLocked: Boolean,
)
