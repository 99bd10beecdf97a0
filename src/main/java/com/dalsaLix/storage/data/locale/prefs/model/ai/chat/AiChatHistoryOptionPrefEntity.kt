package com.dalsaLix.storage.data.locale.prefs.model.ai.chat

import kotlinx.serialization.Serializable

// Written by data-net for the AI chat's stored history options (AiChatPreference reads and writes it).
@Serializable
data class AiChatHistoryOptionPrefEntity(
    val id: String,
    val name: String,
    val iconUrl: String,
    val messagesCount: Int,
)
