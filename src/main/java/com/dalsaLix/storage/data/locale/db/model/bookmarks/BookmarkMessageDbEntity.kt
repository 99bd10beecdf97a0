/*
 * Room table of bookmarked messages keyed by chat_id and message_id. Each row also stores the
 * peer, sender and message id of the original message.
 */
package com.dalsaLix.storage.data.locale.db.model.bookmarks

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(
    tableName = "bookmark_messages",
    primaryKeys = ["chat_id", "message_id"],
)
data class BookmarkMessageDbEntity(
    @ColumnInfo(name = "chat_id")
    val chatId: Long,
    @ColumnInfo(name = "message_id")
    val messageId: Int,
    @ColumnInfo(name = "original_peer_id")
    val originalPeerId: Long,
    @ColumnInfo(name = "original_sender_id")
    val originalSenderId: Long,
    @ColumnInfo(name = "original_message_id")
    val originalMessageId: Int,
) {
    companion object
}
