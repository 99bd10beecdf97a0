package com.dalsaLix.storage.data.network.model.request.ai.summary

import kotlinx.serialization.Serializable

/** A message of a group or a forward, with its author. */
@Serializable
data class AiAnyAuthorSummaryMessageRequest(
    val messageId: Int,
    val fromUsername: String?,
    val fromName: String?,
    val text: String?,
    val reply: AiAnyAuthorSummaryMessageRequest?,
    val forward: AiAnyAuthorSummaryMessageRequest?,
    val attachments: List<String>?,
)

/** A channel post, with its time, views and reactions. */
@Serializable
data class AiChannelSummaryMessageRequest(
    val messageId: Int,
    val text: String?,
    val attachments: List<String>?,
    val time: String?,
    val viewsCount: Int?,
    val reactionsCount: Long?,
    val reply: AiAnyAuthorSummaryMessageRequest?,
    val forward: AiAnyAuthorSummaryMessageRequest?,
)

@Serializable
data class AiChannelMessagesSummaryRequest(
    val channelId: Long,
    val channelHash: String?,
    val channelTitle: String,
    val channelDescription: String,
    val messages: List<AiChannelSummaryMessageRequest>,
)

@Serializable
data class AiChatMessagesSummaryRequest(
    val chatId: Long,
    val chatHash: String?,
    val chatTitle: String,
    val chatDescription: AiAnyAuthorSummaryMessageRequest?,
    val messages: List<AiAnyAuthorSummaryMessageRequest>,
)

@Serializable
data class AiUserDialogMessagesSummaryRequest(
    val chatTitle: String,
    val messages: List<AiUserDialogSummaryMessageRequest>,
)

/** One message to summarize; authorName is the context the caller gives (who wrote it, where). */
@Serializable
data class AiSingleMessageSummaryRequest(
    val authorName: String,
    val message: AiAnyAuthorSummaryMessageRequest,
)
