/*
 * Room row holding, for each user and dialog, a list of message ids for a music playlist.
 */
package com.dalsaLix.storage.data.locale.db.model.music

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * Each user and dialog pair has one playlist row, and messageIds is stored as a single column
 * value.
 */
@Entity(tableName = "musicPlaylists", primaryKeys = ["userId", "dialogId"])
data class MusicPlaylistDbEntity(
    @ColumnInfo(index = true)
    val userId: Long,
    val dialogId: Long,
    val messageIds: List<Int>
) {
    companion object
}
