/*
 * Declares the folder and task calls for to-dos. These cover creating, renaming, removing, leaving
 * and reordering folders; smart folders; tasks with an optional date, time, reminder, priority and
 * repeat; paged search and folder listings; checked state; and invite links. Every call returns an
 * Observable of Result except the two local removals, which return Completable. The subscribe
 * variants sit beside one-shot getters for folders.
 */
package com.dalsaLix.storage.domain.repository.todo

import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.todo.SmartFolder
import com.dalsaLix.storage.domain.model.todo.ToDoFolder
import com.dalsaLix.storage.domain.model.todo.ToDoInviteLink
import com.dalsaLix.storage.domain.model.todo.ToDoOrderDto
import com.dalsaLix.storage.domain.model.todo.ToDoPriority
import com.dalsaLix.storage.domain.model.todo.ToDoRepeat
import com.dalsaLix.storage.domain.model.todo.ToDoTask
import com.dalsaLix.storage.domain.model.todo.ToDoTaskReminder
import com.dalsaLix.storage.domain.model.todo.ToDoTasks

import io.reactivex.Completable
import io.reactivex.Observable

import java.time.LocalDate
import java.time.LocalTime

interface ToDoRepository {

    /**
     * subscribeOnFolders and getFolders have the same return type, so the type alone does not tell
     * a subscription from a one-shot read.
     */
    fun subscribeOnFolders(): Observable<Result<List<ToDoFolder>>>

    fun getFolders(): Observable<Result<List<ToDoFolder>>>

    fun createFolder(name: String): Observable<Result<Unit>>

    fun updateFolder(folderId: String, name: String): Observable<Result<Unit>>

    fun removeFolder(folderId: String): Observable<Result<Unit>>

    /**
     * Returns Completable, not Result, so a failure arrives as an error signal and not inside a
     * Result.
     */
    fun removeFolderLocal(folderId: String): Completable

    fun subscribeOnFolder(folder: ToDoFolder): Observable<Result<ToDoFolder>>

    fun getFolder(folderId: String): Observable<Result<ToDoFolder>>

    fun leaveFolder(folderId: String): Observable<Result<Unit>>

    fun getRecommendedFolders(): Observable<Result<List<SmartFolder>>>

    /**
     * The whole id list goes in one call, and no index or position is passed with it.
     */
    fun reorderFolders(folderIds: List<String>): Observable<Result<Unit>>

    // Tasks
    fun getTask(taskId: String): Observable<Result<ToDoTask>>

    /**
     * A null folderId puts the task in the inbox.
     */
    fun createTask(
        name: String,
        description: String?,
        date: LocalDate?,
        time: LocalTime?,
        folderId: String?,
        reminder: ToDoTaskReminder?,
        priority: ToDoPriority?,
        repeat: ToDoRepeat?
    ): Observable<Result<ToDoTask>>

    /**
     * Takes createTask's parameters plus a leading taskId; name is again the only required text
     * field.
     */
    fun updateTask(
        taskId: String,
        name: String,
        description: String?,
        date: LocalDate?,
        time: LocalTime?,
        folderId: String?,
        reminder: ToDoTaskReminder?,
        priority: ToDoPriority?,
        repeat: ToDoRepeat?
    ): Observable<Result<ToDoTask>>

    /**
     * Removing, checking and unchecking all take lists of ids, so one call can act on several
     * tasks.
     */
    fun removeTasks(taskIds: List<String>): Observable<Result<Unit>>

    /**
     * Reordering is scoped to one folder. order carries each task's new index.
     */
    fun reorderTasks(folder: ToDoFolder, order: List<ToDoOrderDto>): Observable<Result<Unit>>

    /**
     * Returns page [page] (from 1) of the tasks whose name or description holds the query.
     */
    fun searchTasks(
        query: String,
        page: Int,
        limit: Int
    ): Observable<Result<ToDoTasks>>

    fun checkTasks(taskIds: List<String>): Observable<Result<Unit>>

    fun uncheckTasks(taskIds: List<String>): Observable<Result<Unit>>

    fun createInviteLink(folderId: String): Observable<Result<ToDoInviteLink>>

    fun removeInviteLink(linkId: String): Observable<Result<Unit>>

    /**
     * Returns Completable and needs the folderId too, unlike the remote removeInviteLink.
     */
    fun removeInviteLinkLocally(folderId: String, linkId: String): Completable

    fun redeemInvite(code: String): Observable<Result<Unit>>

    /**
     * Enabling and hiding take a SmartFolder value, the same type that getRecommendedFolders
     * lists.
     */
    fun enableSmartFolder(smartFolder: SmartFolder): Observable<Result<Unit>>

    fun hideSmartFolder(smartFolder: SmartFolder): Observable<Result<Unit>>

    /**
     * Returns page [page] (from 1) of a folder's tasks. smartFolder and isChecked accept null.
     */
    fun getFolderTasks(
        folderId: String?,
        smartFolder: SmartFolder?,
        isChecked: Boolean?,
        sortOption: String?,
        page: Int,
        limit: Int
    ): Observable<Result<ToDoTasks>>

}
