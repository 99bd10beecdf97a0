package com.dalsaLix.storage.data.network.model.request.todo

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import java.time.LocalDate
import java.time.LocalTime

@Serializable
data class CreateToDoFolderRequest(val name: String)

@Serializable
data class GetToDoFolderRequest(val folderId: String)

/** A page of folders after [cursor]. */
@Serializable
data class GetToDoFoldersRequest(val cursor: String?, val limit: Int)

@Serializable
data class ManageToDoFolderRequest(val folderId: String)

@Serializable
data class UpdateToDoFolderRequest(val name: String, val folderId: String)

@Serializable
data class RedeemInviteRequest(val key: String)

@Serializable
data class ReorderToDoFoldersRequest(val order: List<String>)

@Serializable
data class CreateInviteLinkRequest(val folderId: String)

@Serializable
data class ManageInviteLinkRequest(val id: String)

@Serializable
data class ChangeVisibilitySmartFolderRequest(val smartFolder: String)

@Serializable
data class GetToDoTaskRequest(val taskId: String)

@Serializable
data class ManageToDoTasksRequest(val taskIds: List<String>)

@Serializable
data class SearchToDoTasksRequest(val input: String, val page: Int, val limit: Int)

/** When to remind: [interval] [unit]s (a ChronoUnit name) before the task. */
@Serializable
data class ToDoTaskReminderRequest(val interval: Int, val unit: String, val useDescription: Boolean)

/**
 * A new task. Dates go as ISO dates ("2026-12-15") and times as ISO times ("09:30"); the offset
 * is the device's time zone in whole hours, by which the server places the task's day.
 */
@Serializable
data class CreateToDoTaskRequest(
    val name: String,
    val description: String?,
    @Serializable(with = LocalDateSerializer::class) val date: LocalDate?,
    @Serializable(with = LocalTimeSerializer::class) val time: LocalTime?,
    val folderId: String?,
    val reminder: ToDoTaskReminderRequest?,
    val timeZoneOffset: Int,
    val priority: String?,
    val repeat: String?,
)

/** The fields to change on [taskId]; null fields are left out. A task goes in the inbox when [folderId] is null. */
@Serializable
data class UpdateToDoTaskRequest(
    val taskId: String,
    val name: String?,
    val description: String?,
    @Serializable(with = LocalDateSerializer::class) val date: LocalDate?,
    @Serializable(with = LocalTimeSerializer::class) val time: LocalTime?,
    val folderId: String?,
    val reminder: ToDoTaskReminderRequest?,
    val timeZoneOffset: Int,
    val priority: String?,
    val repeat: String?,
)

/**
 * Page [page] (from 1) of the tasks of a folder ([folderId]) or of a smart folder ([folder], "INBOX"
 * or "TODAY"), sorted by [sortOption] (a ToDoSortOption raw name); [checked] true leaves the
 * checked tasks out.
 */
@Serializable
data class GetToDoFolderTasksRequest(
    val folderId: String?,
    val folder: String?,
    val checked: Boolean?,
    val sortOption: String?,
    val timeZoneOffset: Int,
    val page: Int,
    val limit: Int,
)

@Serializable
data class ToDoOrderRequest(val index: Int, val taskId: String)

@Serializable
data class ReorderTasksRequest(
    val folderId: String?,
    val smartFolder: String?,
    val order: List<ToDoOrderRequest>,
)

object LocalDateSerializer : KSerializer<LocalDate> {
    override val descriptor = PrimitiveSerialDescriptor("LocalDate", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: LocalDate) = encoder.encodeString(value.toString())
    override fun deserialize(decoder: Decoder): LocalDate = LocalDate.parse(decoder.decodeString())
}

object LocalTimeSerializer : KSerializer<LocalTime> {
    override val descriptor = PrimitiveSerialDescriptor("LocalTime", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: LocalTime) = encoder.encodeString(value.toString())
    override fun deserialize(decoder: Decoder): LocalTime = LocalTime.parse(decoder.decodeString())
}
