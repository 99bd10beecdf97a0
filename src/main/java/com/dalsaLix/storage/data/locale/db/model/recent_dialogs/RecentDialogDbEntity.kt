/*
 * Database row for one of a user's recent dialogs, holding the user name, creation time and pinned
 * flag.
 */
package com.dalsaLix.storage.data.locale.db.model.recent_dialogs

data class RecentDialogDbEntity(
    val userId: Long,
    val dialogId: Long,
    val userName: String,
    val creationDate: Long,
    val isPinned: Boolean,
) {
    companion object
}
