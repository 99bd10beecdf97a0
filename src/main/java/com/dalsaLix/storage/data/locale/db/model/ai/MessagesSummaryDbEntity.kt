package com.dalsaLix.storage.data.locale.db.model.ai

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * user_id and peer_id together are the primary key, so each account keeps its own summary row
 * per dialog.
 */
@Entity(tableName = "summaries", primaryKeys = ["user_id", "peer_id"])
class MessagesSummaryDbEntity(
    @ColumnInfo("user_id")
    val userId: Long,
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
