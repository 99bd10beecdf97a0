/*
 * Serializable bodies for syncing one chat's bookmarked messages, each also pointing to its
 * original message.
 */
package com.dalsaLix.storage.data.network.model.request.sync.bookmarks

import kotlinx.serialization.Serializable

/** The bookmarks of one chat ([peerId]). */
@Serializable
data class BookmarksStateRequest(
    val peerId: Long,
    val bookmarkedMessages: List<BookmarkedMessageRequest>,
)

/**
 * Pairs the bookmark's messageId with the original message's id, chat and sender.
 */
@Serializable
data class BookmarkedMessageRequest(
    val messageId: Int,
    val originalMessageId: Int,
    val originalPeerId: Long,
    val originalSenderId: Long,
)
