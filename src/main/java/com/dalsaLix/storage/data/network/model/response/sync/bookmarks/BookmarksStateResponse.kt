/*
 * Models a chat's synced bookmarks, each of which points back to the message it came from.
 */
package com.dalsaLix.storage.data.network.model.response.sync.bookmarks

import kotlinx.serialization.Serializable

/** The bookmarks of one chat ([peerId]). */
@Serializable
data class BookmarksStateResponse(
    val peerId: Long,
    val bookmarkedMessages: List<BookmarkedMessageResponse>,
)

/**
 * Pairs a message id with the original message id, peer and sender it was taken from; all four
 * must be present.
 */
@Serializable
data class BookmarkedMessageResponse(
    val messageId: Int,
    val originalMessageId: Int,
    val originalPeerId: Long,
    val originalSenderId: Long,
)
