/*
 * Room row whose presence marks one dialog as hidden for one user; it holds no other data.
 */
package com.dalsaLix.storage.data.locale.db.model.hidden_dialogs

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * The key starts with dialogId, so the separate index on userId serves lookups by user alone.
 */
@Entity(tableName = "hidden_dialogs", primaryKeys = ["dialogId", "userId"])
data class HiddenDialogDbEntity(
    @ColumnInfo(index = true)
    val userId: Long,
    val dialogId: Long
) {
    companion object
}
