/*
 * Serializable request nesting three parts: the chat, the message and, optionally, its media file.
 */
package com.dalsaLix.storage.data.network.model.request.advertisement

import kotlinx.serialization.Serializable

/** A post or story the user promotes through the ads platform. */
@Serializable
data class PromoteRequest(
    val chat: PromoteChatRequest,
    val message: PromoteMessageRequest,
    val media: PromoteMediaRequest?,
)

/**
 * Here id is a Long, while PromoteMessageRequest.id is an Int.
 */
@Serializable
data class PromoteChatRequest(
    val id: Long,
    val type: String,
    val title: String?,
    val username: String?,
)

@Serializable
data class PromoteMessageRequest(
    val id: Int,
    val type: String,
    val text: String?,
)

/**
 * PromoteRequest holds this as nullable, so a request can be sent without it.
 */
@Serializable
data class PromoteMediaRequest(
    val fileId: String,
    val mime: String,
    val size: Long,
)
