package com.dalsaLix.storage.data.locale.db.model.ai

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * peer_id alone is the primary key, so only one summary row exists per dialog, whatever the
 * user_id.
 */
@Entity(tableName = "summaries")
class MessagesSummaryDbEntity(
    @ColumnInfo("user_id")
    val userId: Long,
    @PrimaryKey()
    @ColumnInfo("peer_id")
    val dialogId: Long,
    @ColumnInfo("last_message_id_summarized")
    val lastSummarizedMessageId: Int,
    @ColumnInfo("group_id_summarized")
    val lastSummarizedMessageGroupId: Long,
    @ColumnInfo("messages_count_summarized")
    val messagesCount: Int,
    @ColumnInfo("summary")
    val text: String,
) {
    companion object
}
