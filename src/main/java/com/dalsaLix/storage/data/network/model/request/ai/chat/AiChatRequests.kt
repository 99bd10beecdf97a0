package com.dalsaLix.storage.data.network.model.request.ai.chat

import com.dalsaLix.storage.data.network.model.request.ai.summary.AiAnyAuthorSummaryMessageRequest
import kotlinx.serialization.Serializable

@Serializable
data class AiChatSettingsRequest(
    val modelType: String? = null,
    val roleType: String? = null,
    val interactionType: String? = null,
)

/** A chat's history handed to the AI as the conversation's context. */
@Serializable
data class AiChatHistoryRequest(
    val dialogId: Long,
    val title: String,
    val description: String,
    val messages: List<AiAnyAuthorSummaryMessageRequest>,
)

/** Starts a chat, or continues [chatId] when given. */
@Serializable
data class AiChatStartRequest(
    val chatId: String? = null,
    val settings: AiChatSettingsRequest? = null,
    val history: AiChatHistoryRequest? = null,
)

/** The user's text, or a chosen adjustment or tone (by id), applied to [messageId] when set. */
@Serializable
data class AiChatSendMessageRequest(
    val chatId: String,
    val text: String? = null,
    val adjustmentId: String? = null,
    val toneId: String? = null,
    val messageId: String? = null,
    val settings: AiChatSettingsRequest? = null,
)

@Serializable
data class AiChatAnswerRequest(val answerId: String)

@Serializable
data class AiChatRegenerateRequest(
    val chatId: String,
    val answerId: String,
    val settings: AiChatSettingsRequest? = null,
)

@Serializable
data class AiChatAttachHistoryRequest(
    val chatId: String,
    val history: AiChatHistoryRequest,
)
