package com.dalsaLix.storage.data.locale.db.model.ai

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey

/**
 * Each row needs a summaries row with the same user_id and peer_id and is deleted with it.
 */
@Entity(
    primaryKeys = ["user_id", "peer_id", "message_id"],
    foreignKeys = [ForeignKey(
        entity = MessagesSummaryDbEntity::class,
        parentColumns = ["user_id", "peer_id"],
        childColumns = ["user_id", "peer_id"],
        onDelete = ForeignKey.CASCADE,
    )],
)
class SingleMessageSummaryDbEntity(
    @ColumnInfo("user_id", index = true)
    val userId: Long,
    @ColumnInfo("peer_id", index = true)
    val dialogId: Long,
    @ColumnInfo("message_id", index = false)
    val messageId: Int,
    @ColumnInfo("last_update_hash")
    val messageHash: String,
    @ColumnInfo("summary")
    val summarizedText: String,
) {
    companion object
}
