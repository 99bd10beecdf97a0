/*
 * Immutable to-do folder record, changed only by making copies.
 */
package com.dalsaLix.storage.domain.model.todo

data class ToDoFolder(
    val folderId: String? = null,
    val smartFolder: SmartFolder? = null,
    val name: String,
    val isOwn: Boolean = true,
    val createdBy: String? = null,
    val totalTasks: Int? = null,
    val inviteLinks: List<ToDoInviteLink> = emptyList(),
) {

    fun removeInviteLink(link: ToDoInviteLink): ToDoFolder {
        val newInviteLinks = inviteLinks.toMutableList()
        // Removes only the first equal link; an absent link leaves an equal copy, and this
        // folder's list never changes.
        newInviteLinks.remove(link)
        return copy(inviteLinks = newInviteLinks)
    }
}
