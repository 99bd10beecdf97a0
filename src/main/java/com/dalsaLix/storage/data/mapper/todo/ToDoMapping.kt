/*
 * Translates to-do folders, tasks, reminders and result pages between backend responses, the
 * domain model, local database rows and request bodies. Ownership does not come from the backend
 * alone: every mapping that sets isOwn goes through the private owns check, which compares the
 * creator id with the account selected in the TelegramGateway. Database rows store absent ids and
 * names as empty strings, and reading them back turns empty strings into null again. A malformed
 * date, time or reminder unit becomes null instead of failing the whole mapping.
 */
package com.dalsaLix.storage.data.mapper.todo

import com.dalsaLix.storage.data.locale.db.model.todo.ToDoFolderDbEntity
import com.dalsaLix.storage.data.locale.db.model.todo.ToDoInviteLinkDbEntity
import com.dalsaLix.storage.data.network.model.request.todo.ToDoOrderRequest
import com.dalsaLix.storage.data.network.model.request.todo.ToDoTaskReminderRequest
import com.dalsaLix.storage.data.network.model.response.todo.GetToDoTasksResponse
import com.dalsaLix.storage.data.network.model.response.todo.ToDoFolderResponse
import com.dalsaLix.storage.data.network.model.response.todo.ToDoInviteLinkResponse
import com.dalsaLix.storage.data.network.model.response.todo.ToDoTaskResponse
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.model.todo.SmartFolder
import com.dalsaLix.storage.domain.model.todo.ToDoFolder
import com.dalsaLix.storage.domain.model.todo.ToDoInviteLink
import com.dalsaLix.storage.domain.model.todo.ToDoOrderDto
import com.dalsaLix.storage.domain.model.todo.ToDoPriority
import com.dalsaLix.storage.domain.model.todo.ToDoRepeat
import com.dalsaLix.storage.domain.model.todo.ToDoTask
import com.dalsaLix.storage.domain.model.todo.ToDoTaskReminder
import com.dalsaLix.storage.domain.model.todo.ToDoTaskStatus
import com.dalsaLix.storage.domain.model.todo.ToDoTasks
import java.time.LocalDate
import java.time.LocalTime
import java.time.temporal.ChronoUnit

/** A folder's id as the backend names it: its own id, or the smart folder's name. */
fun ToDoFolder.mapToId(): String? = folderId ?: smartFolder?.mapToId()

/**
 * Folders for which mapToId yields null are dropped, so the result can be shorter than the input.
 */
fun List<ToDoFolder>.mapToIds(): List<String> = mapNotNull { it.mapToId() }

/** A folder is the user's own when the selected account created it (smart folders always are). */
private fun TelegramGateway.owns(createdBy: String?): Boolean =
    createdBy.isNullOrEmpty() || createdBy == getSelectedAccountId().toString()

/**
 * Both the backend flag and the local creator check must hold. For example, if isOwn is true,
 * createdBy is "42" and the selected account is 7, then isOwn becomes false.
 */
fun ToDoFolderResponse.mapToDomain(telegramGateway: TelegramGateway) = ToDoFolder(
    folderId = folderId,
    smartFolder = SmartFolder.map(smartFolder),
    name = name,
    isOwn = isOwn && telegramGateway.owns(createdBy),
    createdBy = createdBy,
    totalTasks = totalTasks,
    inviteLinks = inviteLinks.map { it.mapToDomain() },
)

fun ToDoInviteLinkResponse.mapToDomain() = ToDoInviteLink(id = id, url = url)

/**
 * Date and time are parsed in ISO form, and a bad value gives null. For example, "9:30" fails
 * LocalTime.parse because it lacks a leading zero. The folder is a stub with only its id and an
 * empty name, and its ownership comes from the task's creator. The reminder unit is upper-cased
 * and matched to a ChronoUnit name, so "minutes" becomes MINUTES; an unknown unit drops the whole
 * reminder.
 */
fun ToDoTaskResponse.mapToDomain(telegramGateway: TelegramGateway) = ToDoTask(
    status = ToDoTaskStatus.map(status),
    id = id,
    name = name,
    description = description,
    date = date?.let { runCatching { LocalDate.parse(it) }.getOrNull() },
    time = time?.let { runCatching { LocalTime.parse(it) }.getOrNull() },
    folder = folderId?.let { ToDoFolder(folderId = it, name = "", isOwn = telegramGateway.owns(createdBy)) },
    reminder = reminder?.let { reminder ->
        runCatching { ChronoUnit.valueOf(reminder.unit.uppercase()) }.getOrNull()
            ?.let { ToDoTaskReminder(reminder.interval, it, reminder.useDescription) }
    },
    createdBy = createdBy,
    priority = ToDoPriority.fromRaw(priority),
    repeat = ToDoRepeat.fromRaw(repeat),
    isRepeatActive = isRepeatActive,
)

/**
 * Each task is mapped with the same gateway. The paging numbers are copied as they are.
 */
fun GetToDoTasksResponse.mapToDomain(telegramGateway: TelegramGateway) = ToDoTasks(
    tasks = tasks.map { it.mapToDomain(telegramGateway) },
    page = page,
    pageSize = pageSize,
    total = total,
    totalPages = totalPages,
)

/** Smart folders are stored with an empty id, own folders with an empty smart folder name. */
fun ToDoFolder.mapToDb(userId: Long, orderIndex: Int) = ToDoFolderDbEntity(
    userId = userId,
    folderId = folderId.orEmpty(),
    smartFolder = smartFolder?.name.orEmpty(),
    name = name,
    createdBy = createdBy.orEmpty(),
    orderIndex = orderIndex,
    totalTasks = totalTasks,
    inviteLinks = inviteLinks.map { ToDoInviteLinkDbEntity(it.id, it.url) },
)

/** The folders in their order: the first gets index 0. */
fun List<ToDoFolder>.mapToDb(userId: Long): List<ToDoFolderDbEntity> =
    mapIndexed { index, folder -> folder.mapToDb(userId, index) }

/**
 * Undoes mapToDb: empty strings become null again. isOwn is recomputed from createdBy alone
 * because no backend flag is stored, so an empty creator counts as own. orderIndex is not read
 * back here.
 */
fun ToDoFolderDbEntity.mapToDomain(telegramGateway: TelegramGateway) = ToDoFolder(
    folderId = folderId.ifEmpty { null },
    smartFolder = SmartFolder.map(smartFolder.ifEmpty { null }),
    name = name,
    isOwn = telegramGateway.owns(createdBy),
    createdBy = createdBy.ifEmpty { null },
    totalTasks = totalTasks,
    inviteLinks = inviteLinks.map { ToDoInviteLink(it.id, it.url) },
)

/**
 * The unit is sent as the ChronoUnit constant name, such as MINUTES. Since the response side
 * upper-cases the unit before matching, both cases read back.
 */
fun ToDoTaskReminder.mapToRequest() = ToDoTaskReminderRequest(interval, unit.name, useDescription)

/**
 * Sends the enum constant's name, or null when no priority is set.
 */
fun ToDoPriority?.mapToRequest(): String? = this?.name

/**
 * Sends the enum constant's name, or null when no repeat is set.
 */
fun ToDoRepeat?.mapToRequest(): String? = this?.name

fun ToDoOrderDto.mapToRequest() = ToDoOrderRequest(index = index, taskId = taskId)
