/*
 * Wraps the list of pinned chats.
 */
package com.dalsaLix.storage.data.network.model.response.pinnedchats

import kotlinx.serialization.Serializable

/**
 * A missing chats key decodes as an empty list.
 */
@Serializable
data class PinnedChatsResponse(
    val chats: List<PinnedChatItemResponse> = emptyList(),
)
