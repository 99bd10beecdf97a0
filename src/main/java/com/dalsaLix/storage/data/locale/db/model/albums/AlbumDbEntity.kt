/*
 * Room table mapping each account, keyed by user_id, to one dialog id; cloud_albums rows depend on
 * it.
 */
package com.dalsaLix.storage.data.locale.db.model.albums

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(
    tableName = "albums",
    primaryKeys = ["user_id"],
)
data class AlbumDbEntity(
    @ColumnInfo("user_id")
    val userId: Long,
    @ColumnInfo("dialog_id")
    val dialogId: Long,
) {
    companion object
}
