package com.dalsaLix.storage.data.network.model.response.ai.chat

import kotlinx.serialization.Serializable

@Serializable
data class AiChatStartResponse(val chatId: String)

/** The id of the answer being generated; it is fetched with getAnswer until its status is final. */
@Serializable
data class AiChatAnswerIdResponse(val answerId: String)

@Serializable
data class AiChatGetAnswerResponse(
    val id: String,
    val text: String = "",
    val status: String,
    val nextAnswerId: String? = null,
)

/** The options of each settings group (adjustments, tones, interactions, models, roles), by group name. */
@Serializable
data class AiChatSettingsOptionsResponse(
    val groups: Map<String, List<AiChatSettingsOptionResponse>> = emptyMap(),
)

@Serializable
data class AiChatSettingsOptionResponse(
    val id: String,
    val name: String,
    val iconUrl: String = "",
    val isDefault: Boolean = false,
    val isPremiumLocked: Boolean = false,
)

/** How much chat history can be handed to the AI. */
@Serializable
data class AiChatSettingsHistoryOptionResponse(
    val id: String,
    val name: String,
    val iconUrl: String = "",
    val messagesCount: Int,
)
