package com.dalsaLix.storage.domain.model.sync.bookmarks

/** A bookmarked message and where it was saved from. */
data class BookmarkedMessageState(
    val messageId: Int,
    val originalMessageId: Int,
    val originalPeerId: Long,
    val originalSenderId: Long,
)
