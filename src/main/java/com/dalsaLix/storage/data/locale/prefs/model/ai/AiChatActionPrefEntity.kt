package com.dalsaLix.storage.data.locale.prefs.model.ai

import kotlinx.serialization.Serializable

/** A stored AI bot action, field for field as AiBotChatAction. */
@Serializable
data class AiChatActionPrefEntity(
    val id: String,
    val iconUrl: String,
    val messageActionIconUrl: String,
    val isMessageAction: Boolean,
    val isPrompt: Boolean,
    val command: String,
    val title: String,
    val description: String,
)
