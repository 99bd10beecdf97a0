package com.dalsaLix.storage.data.network.model.response.ai.bot

import kotlinx.serialization.Serializable

/** One action of the AI bot's menu; message actions also show on a message's context menu. */
@Serializable
data class AiBotChatCommandResponse(
    val id: String,
    val iconUrl: String = "",
    val messageActionIconUrl: String = "",
    val isMessageAction: Boolean = false,
    val isPrompt: Boolean = false,
    val command: String,
    val title: String = "",
    val description: String = "",
)
