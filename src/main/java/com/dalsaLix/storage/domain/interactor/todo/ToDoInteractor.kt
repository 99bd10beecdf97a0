package com.dalsaLix.storage.domain.interactor.todo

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
import com.dalsaLix.storage.domain.repository.todo.ToDoRepository
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider

/**
 * To-Do folders and tasks; each call is subscribed on IO.
 */
class ToDoInteractor(
    private val repository: ToDoRepository,
    private val schedulersProvider: SchedulersProvider,
) {
    fun subscribeOnFolders(): Observable<Result<List<ToDoFolder>>> = repository.subscribeOnFolders()
        .subscribeOn(schedulersProvider.io())

    fun getFolders(): Observable<Result<List<ToDoFolder>>> = repository.getFolders()
        .subscribeOn(schedulersProvider.io())

    /**
     * Result<Unit> carries no data; callers only see success or an error model.
     */
    fun createFolder(name: String): Observable<Result<Unit>> = repository.createFolder(name)
        .subscribeOn(schedulersProvider.io())

    fun updateFolder(folderId: String, name: String): Observable<Result<Unit>> = repository.updateFolder(folderId, name)
        .subscribeOn(schedulersProvider.io())

    fun removeFolder(folderId: String): Observable<Result<Unit>> = repository.removeFolder(folderId)
        .subscribeOn(schedulersProvider.io())

    /**
     * A Completable, not a Result, so a failure arrives as a stream error and not as an error
     * Result.
     */
    fun removeFolderLocal(folderId: String): Completable = repository.removeFolderLocal(folderId)
        .subscribeOn(schedulersProvider.io())

    /**
     * Takes the whole folder object, unlike getFolder, which takes only its id.
     */
    fun subscribeOnFolder(folder: ToDoFolder): Observable<Result<ToDoFolder>> = repository.subscribeOnFolder(folder)
        .subscribeOn(schedulersProvider.io())

    fun getFolder(folderId: String): Observable<Result<ToDoFolder>> = repository.getFolder(folderId)
        .subscribeOn(schedulersProvider.io())

    fun leaveFolder(folderId: String): Observable<Result<Unit>> = repository.leaveFolder(folderId)
        .subscribeOn(schedulersProvider.io())

    fun getRecommendedFolders(): Observable<Result<List<SmartFolder>>> = repository.getRecommendedFolders()
        .subscribeOn(schedulersProvider.io())

    /**
     * The ids are passed on in the given order; duplicates and missing ids are not checked here.
     */
    fun reorderFolders(folderIds: List<String>): Observable<Result<Unit>> = repository.reorderFolders(folderIds)
        .subscribeOn(schedulersProvider.io())

    fun getTask(taskId: String): Observable<Result<ToDoTask>> = repository.getTask(taskId)
        .subscribeOn(schedulersProvider.io())

    /** A null folderId puts the task in the inbox. */
    fun createTask(name: String, description: String? = null, date: LocalDate?, time: LocalTime?, folderId: String?, reminder: ToDoTaskReminder?, priority: ToDoPriority?, repeat: ToDoRepeat?): Observable<Result<ToDoTask>> = repository.createTask(name, description, date, time, folderId, reminder, priority, repeat)
        .subscribeOn(schedulersProvider.io())

    /** Creates the task with the fields of [task], in its folder. */
    fun createTask(task: ToDoTask): Observable<Result<ToDoTask>> =
        createTask(task.name, task.description, task.date, task.time, task.folder?.folderId, task.reminder, task.priority, task.repeat)

    /** Sends every field of [task] again, as the server takes the full set. */
    fun updateTask(task: ToDoTask): Observable<Result<ToDoTask>> = repository.updateTask(task.id, task.name, task.description, task.date, task.time, task.folder?.folderId, task.reminder, task.priority, task.repeat)
        .subscribeOn(schedulersProvider.io())

    /**
     * Removes several tasks in one call; an empty list is passed to the repository as is.
     */
    fun removeTasks(taskIds: List<String>): Observable<Result<Unit>> = repository.removeTasks(taskIds)
        .subscribeOn(schedulersProvider.io())

    /**
     * Takes the folder object together with the new order entries.
     */
    fun reorderTasks(folder: ToDoFolder, order: List<ToDoOrderDto>): Observable<Result<Unit>> = repository.reorderTasks(folder, order)
        .subscribeOn(schedulersProvider.io())

    /**
     * page and limit are passed on unchecked, so zero or negative values reach the repository.
     */
    fun searchTasks(query: String, page: Int, limit: Int): Observable<Result<ToDoTasks>> = repository.searchTasks(query, page, limit)
        .subscribeOn(schedulersProvider.io())

    /**
     * Acts on several tasks in one call; uncheckTasks takes the same id list.
     */
    fun checkTasks(taskIds: List<String>): Observable<Result<Unit>> = repository.checkTasks(taskIds)
        .subscribeOn(schedulersProvider.io())

    fun uncheckTasks(taskIds: List<String>): Observable<Result<Unit>> = repository.uncheckTasks(taskIds)
        .subscribeOn(schedulersProvider.io())

    fun createInviteLink(folderId: String): Observable<Result<ToDoInviteLink>> = repository.createInviteLink(folderId)
        .subscribeOn(schedulersProvider.io())

    fun removeInviteLink(linkId: String): Observable<Result<Unit>> = repository.removeInviteLink(linkId)
        .subscribeOn(schedulersProvider.io())

    /**
     * Unlike removeInviteLink, takes the folder id as well and returns a Completable.
     */
    fun removeInviteLinkLocally(folderId: String, linkId: String): Completable = repository.removeInviteLinkLocally(folderId, linkId)
        .subscribeOn(schedulersProvider.io())

    /**
     * Takes the invite code itself, not a link id.
     */
    fun redeemInvite(code: String): Observable<Result<Unit>> = repository.redeemInvite(code)
        .subscribeOn(schedulersProvider.io())

    fun enableSmartFolder(smartFolder: SmartFolder): Observable<Result<Unit>> = repository.enableSmartFolder(smartFolder)
        .subscribeOn(schedulersProvider.io())

    fun hideSmartFolder(smartFolder: SmartFolder): Observable<Result<Unit>> = repository.hideSmartFolder(smartFolder)
        .subscribeOn(schedulersProvider.io())

    /**
     * Both folderId and smartFolder are nullable and either can select the tasks; a null isChecked
     * or sortOption is passed on as null.
     */
    fun getFolderTasks(folderId: String?, smartFolder: SmartFolder?, isChecked: Boolean?, sortOption: String?, page: Int, limit: Int): Observable<Result<ToDoTasks>> = repository.getFolderTasks(folderId, smartFolder, isChecked, sortOption, page, limit)
        .subscribeOn(schedulersProvider.io())
}

