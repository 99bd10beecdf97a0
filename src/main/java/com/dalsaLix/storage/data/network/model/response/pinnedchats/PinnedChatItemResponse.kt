/*
 * Describes one pinned chat: its id, its username, optional display overrides and an optional
 * click target.
 */
package com.dalsaLix.storage.data.network.model.response.pinnedchats

import kotlinx.serialization.Serializable

/**
 * Only chatId and username are required; the four other fields default to null.
 */
@Serializable
data class PinnedChatItemResponse(
    val chatId: Long,
    val username: String,
    val titleOverride: String? = null,
    val descriptionOverride: String? = null,
    val url: String? = null,
    val clickActionType: String? = null,
)
