/*
 * Pairs a message in a chat with the ids of its original message, peer and sender.
 */
package com.dalsaLix.storage.domain.model.bookmarks

data class BookmarkMessage(
    val chatId: Long,
    val messageId: Int,
    val originalMessageId: Int,
    val originalPeerId: Long,
    val originalSenderId: Long
)
