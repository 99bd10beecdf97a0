/*
 * Room row recording that one user revealed the stop-word spoiler on one message in one dialog.
 */
package com.dalsaLix.storage.data.locale.db.model.messages_filter

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * A messageId alone does not identify a row: the same messageId in another dialog is a separate
 * row.
 */
@Entity(tableName = "revealed_stop_word_spoilers", primaryKeys = ["userId", "dialogId", "messageId"])
data class RevealedStopWordSpoilerDb(
    @ColumnInfo(index = true)
    val userId: Long,
    @ColumnInfo
    val dialogId: Long,
    @ColumnInfo
    val messageId: Int,
)
