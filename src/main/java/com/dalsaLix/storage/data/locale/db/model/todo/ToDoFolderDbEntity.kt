/*
 * Database row for one of a user's to-do folders, holding its order index, a task count that may
 * be null and its invite links.
 */
package com.dalsaLix.storage.data.locale.db.model.todo

data class ToDoFolderDbEntity(
    val userId: Long,
    val folderId: String,
    val smartFolder: String,
    val name: String,
    val createdBy: String,
    val orderIndex: Int,
    /** Общее количество задач в папке */
    val totalTasks: Int?,
    val inviteLinks: List<ToDoInviteLinkDbEntity>,
) {
    /**
     * Recomputed on every read by joining five fields with underscores. For example, userId 7,
     * folderId "f1", smartFolder "s", name "Work" and createdBy "me" give "7_f1_s_Work_me".
     */
    val compositeId
        get() = "${userId}_${folderId}_${smartFolder}_${name}_${createdBy}"

    companion object
}
