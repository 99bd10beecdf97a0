package com.dalsaLix.storage.domain.model.sync.bookmarks

/** One bookmark in the synced state: the saved copy and the message it was saved from. */
class BookmarkedMessageState(
    val messageId: Int,
    val originalMessageId: Int,
    val originalPeerId: Long,
    val originalSenderId: Long,
)
