/*
 * Serializable response bodies of the to-do service: a sync token, folders, tasks with reminders
 * and a paged task list. Fields with defaults may be missing from the JSON. Fields without
 * defaults, such as the token, a link's id and url, or a task's id, must be present or decoding
 * throws.
 */
package com.dalsaLix.storage.data.network.model.response.todo

import kotlinx.serialization.Serializable

@Serializable
data class GetToDoSyncTokenResponse(val token: String)

@Serializable
data class ToDoInviteLinkResponse(val id: String, val url: String)

/** A folder: an own or shared one (folderId), or a smart one (smartFolder, "INBOX" or "TODAY"). */
@Serializable
data class ToDoFolderResponse(
    val folderId: String? = null,
    val smartFolder: String? = null,
    val name: String = "",
    val isOwn: Boolean = true,
    val createdBy: String? = null,
    val totalTasks: Int? = null,
    val inviteLinks: List<ToDoInviteLinkResponse> = emptyList(),
)

/**
 * interval and unit are required; useDescription is false when absent.
 */
@Serializable
data class ToDoTaskReminderResponse(val interval: Int, val unit: String, val useDescription: Boolean = false)

/** A task; date and time are ISO strings, status "DONE" or "IN_PROGRESS". */
@Serializable
data class ToDoTaskResponse(
    val id: String,
    val name: String = "",
    val description: String? = null,
    val date: String? = null,
    val time: String? = null,
    val reminder: ToDoTaskReminderResponse? = null,
    val priority: String? = null,
    val repeat: String? = null,
    val status: String? = null,
    val createdBy: String = "",
    val folderId: String? = null,
    val isRepeatActive: Boolean = false,
)

/**
 * Every field has a default, so an empty JSON object decodes to an empty task list with all counts
 * at zero and no nextToken.
 */
@Serializable
data class GetToDoTasksResponse(
    val tasks: List<ToDoTaskResponse> = emptyList(),
    val page: Int = 0,
    val pageSize: Int = 0,
    val total: Int = 0,
    val totalPages: Int = 0,
    val nextToken: String? = null,
)
