/*
 * Room table of album ids per account, with one row for each user_id and album_id pair.
 */
package com.dalsaLix.storage.data.locale.db.model.albums

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey

/**
 * Each row needs an albums row with the same user_id and is deleted along with it.
 */
@Entity(
    tableName = "cloud_albums",
    primaryKeys = ["user_id", "album_id"],
    foreignKeys = [ForeignKey(
        AlbumDbEntity::class,
        parentColumns = ["user_id"],
        childColumns = ["user_id"],
        onDelete = ForeignKey.CASCADE,
    )],
)
data class CloudAlbumDbEntity(
    @ColumnInfo("user_id", index = true)
    val userId: Long,
    @ColumnInfo("album_id", index = true)
    val albumId: Long,
) {
    companion object
}
