package com.dalsaLix.storage.domain.repository.todo

import com.dalsaLix.storage.domain.model.todo.SmartFolder
import com.dalsaLix.storage.domain.model.todo.ToDoFolder
import com.dalsaLix.storage.domain.model.todo.ToDoPriority
import com.dalsaLix.storage.domain.model.todo.ToDoRepeat
import com.dalsaLix.storage.domain.model.todo.ToDoTask
import com.dalsaLix.storage.domain.model.todo.ToDoTaskReminder

import io.reactivex.Completable
import io.reactivex.Observable

import java.time.LocalDate
import java.time.LocalTime

/**
 * Folder and task ids are Strings throughout. The subscribeOn and get methods share the Observable
 * type, so the return type alone does not show which ones emit repeatedly.
 */
interface ToDoRepository {

    fun subscribeOnFolders(): Observable<List<ToDoFolder>>

    fun getFolders(): Observable<List<ToDoFolder>>

    fun createFolder(name: String): Observable<ToDoFolder>

    fun updateFolder(folderId: String, name: String): Observable<Unit>

    fun removeFolder(folderId: String): Observable<Unit>

    /**
     * Returns Completable, unlike the remote removeFolder which returns Observable<Unit>.
     */
    fun removeFolderLocal(folderId: String): Completable

    fun subscribeOnFolder(folder: ToDoFolder): Observable<Pair<ToDoFolder, List<ToDoTask>>>

    fun getFolder(folderId: String): Observable<ToDoFolder>

    fun leaveFolder(folderId: String): Observable<Unit>

    fun getRecommendedFolders(): Observable<List<ToDoFolder.Recommended>>

    /**
     * The order of folderIds is the order being submitted.
     */
    fun reorderFolders(folderIds: List<String>): Observable<Unit>

    // Tasks
    fun getTask(taskId: String): Observable<ToDoTask>

    /**
     * Only description, date, time and reminder accept null. priority, repeat and folderId must
     * always be given.
     */
    fun createTask(
        text: String,
        description: String?,
        date: LocalDate?,
        time: LocalTime?,
        folderId: String,
        reminder: ToDoTaskReminder?,
        priority: ToDoPriority,
        repeat: ToDoRepeat
    ): Observable<ToDoTask>

    /**
     * Takes the full field set again plus taskId, so callers must resend unchanged values too.
     */
    fun updateTask(
        taskId: String,
        text: String,
        description: String?,
        date: LocalDate?,
        time: LocalTime?,
        folderId: String,
        reminder: ToDoTaskReminder?,
        priority: ToDoPriority,
        repeat: ToDoRepeat
    ): Observable<ToDoTask>

    fun removeTasks(taskIds: List<String>): Observable<Unit>

    /**
     * Reordering is scoped to one folder. taskIds carries the new order.
     */
    fun reorderTasks(folder: ToDoFolder, taskIds: List<String>): Observable<Unit>

    /**
     * Returns matching tasks and folders together as a Pair.
     */
    fun searchTasks(
        query: String,
        lastDate: Int,
        chatsCount: Int
    ): Observable<Pair<List<ToDoTask>, List<ToDoFolder>>>

    fun checkTasks(taskIds: List<String>): Observable<Unit>

    fun uncheckTasks(taskIds: List<String>): Observable<Unit>

    fun createInviteLink(folderId: String): Observable<String>

    fun removeInviteLink(folderId: String): Observable<Unit>

    /**
     * Returns Completable and needs the inviteLink itself, unlike the remote removeInviteLink.
     */
    fun removeInviteLinkLocally(folderId: String, inviteLink: String): Completable

    fun redeemInvite(code: String): Observable<List<ToDoFolder>>

    fun enableSmartFolder(smartFolder: SmartFolder): Observable<Unit>

    fun hideSmartFolder(smartFolder: SmartFolder): Observable<Unit>

    /**
     * Returns an array of task lists. smartFolder and isChecked accept null.
     */
    fun getFolderTasks(
        folderId: String,
        smartFolder: SmartFolder?,
        isChecked: Boolean?,
        value: String,
        budintoshToken: Int,
        smartFolderType: Int
    ): Observable<Array<List<ToDoTask>>>

}
