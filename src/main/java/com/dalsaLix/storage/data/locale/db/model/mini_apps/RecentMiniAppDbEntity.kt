/*
 * Room row for a mini app a user has used, keyed by bot username per user, with last-use time,
 * title, description and optional serialized bot bytes.
 */
package com.dalsaLix.storage.data.locale.db.model.mini_apps

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * serializedBotUser is a ByteArray, so the generated equals and hashCode compare it by reference:
 * two rows whose arrays hold equal bytes are not equal.
 */
@Entity(tableName = "recentMiniApps", primaryKeys = ["userId", "botUsername"])
data class RecentMiniAppDbEntity(
    @ColumnInfo(index = true)
    val userId: Long,
    val botUsername: String,
    val lastUsed: Long,
    val title: String,
    val description: String,
    val serializedBotUser: ByteArray?
) {
    companion object
}
