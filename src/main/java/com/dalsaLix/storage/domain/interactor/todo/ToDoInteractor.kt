package com.dalsaLix.storage.domain.interactor.todo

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
import com.dalsaLix.storage.domain.repository.todo.ToDoRepository
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider

/**
 * To-Do folders and tasks; each call is subscribed on IO.
 */
class ToDoInteractor(
    private val repository: ToDoRepository,
    private val schedulersProvider: SchedulersProvider,
) {
    fun subscribeOnFolders(): Observable<List<ToDoFolder>> = repository.subscribeOnFolders()
        .subscribeOn(schedulersProvider.io())

    fun getFolders(): Observable<List<ToDoFolder>> = repository.getFolders()
        .subscribeOn(schedulersProvider.io())

    fun createFolder(name: String): Observable<ToDoFolder> = repository.createFolder(name)
        .subscribeOn(schedulersProvider.io())

    fun updateFolder(folderId: String, name: String): Observable<Unit> = repository.updateFolder(folderId, name)
        .subscribeOn(schedulersProvider.io())

    fun removeFolder(folderId: String): Observable<Unit> = repository.removeFolder(folderId)
        .subscribeOn(schedulersProvider.io())

    fun removeFolderLocal(folderId: String): Completable = repository.removeFolderLocal(folderId)
        .subscribeOn(schedulersProvider.io())

    fun subscribeOnFolder(folder: ToDoFolder): Observable<Pair<ToDoFolder, List<ToDoTask>>> = repository.subscribeOnFolder(folder)
        .subscribeOn(schedulersProvider.io())

    fun getFolder(folderId: String): Observable<ToDoFolder> = repository.getFolder(folderId)
        .subscribeOn(schedulersProvider.io())

    fun leaveFolder(folderId: String): Observable<Unit> = repository.leaveFolder(folderId)
        .subscribeOn(schedulersProvider.io())

    fun getRecommendedFolders(): Observable<List<ToDoFolder.Recommended>> = repository.getRecommendedFolders()
        .subscribeOn(schedulersProvider.io())

    fun reorderFolders(folderIds: List<String>): Observable<Unit> = repository.reorderFolders(folderIds)
        .subscribeOn(schedulersProvider.io())

    fun getTask(taskId: String): Observable<ToDoTask> = repository.getTask(taskId)
        .subscribeOn(schedulersProvider.io())

    fun createTask(text: String, description: String?, date: LocalDate?, time: LocalTime?, folderId: String, reminder: ToDoTaskReminder?, priority: ToDoPriority, repeat: ToDoRepeat): Observable<ToDoTask> = repository.createTask(text, description, date, time, folderId, reminder, priority, repeat)
        .subscribeOn(schedulersProvider.io())

    fun updateTask(taskId: String, text: String, description: String?, date: LocalDate?, time: LocalTime?, folderId: String, reminder: ToDoTaskReminder?, priority: ToDoPriority, repeat: ToDoRepeat): Observable<ToDoTask> = repository.updateTask(taskId, text, description, date, time, folderId, reminder, priority, repeat)
        .subscribeOn(schedulersProvider.io())

    fun removeTasks(taskIds: List<String>): Observable<Unit> = repository.removeTasks(taskIds)
        .subscribeOn(schedulersProvider.io())

    fun reorderTasks(folder: ToDoFolder, taskIds: List<String>): Observable<Unit> = repository.reorderTasks(folder, taskIds)
        .subscribeOn(schedulersProvider.io())

    fun searchTasks(query: String, lastDate: Int, chatsCount: Int): Observable<Pair<List<ToDoTask>, List<ToDoFolder>>> = repository.searchTasks(query, lastDate, chatsCount)
        .subscribeOn(schedulersProvider.io())

    fun checkTasks(taskIds: List<String>): Observable<Unit> = repository.checkTasks(taskIds)
        .subscribeOn(schedulersProvider.io())

    fun uncheckTasks(taskIds: List<String>): Observable<Unit> = repository.uncheckTasks(taskIds)
        .subscribeOn(schedulersProvider.io())

    fun createInviteLink(folderId: String): Observable<String> = repository.createInviteLink(folderId)
        .subscribeOn(schedulersProvider.io())

    fun removeInviteLink(folderId: String): Observable<Unit> = repository.removeInviteLink(folderId)
        .subscribeOn(schedulersProvider.io())

    fun removeInviteLinkLocally(folderId: String, inviteLink: String): Completable = repository.removeInviteLinkLocally(folderId, inviteLink)
        .subscribeOn(schedulersProvider.io())

    fun redeemInvite(code: String): Observable<List<ToDoFolder>> = repository.redeemInvite(code)
        .subscribeOn(schedulersProvider.io())

    fun enableSmartFolder(smartFolder: SmartFolder): Observable<Unit> = repository.enableSmartFolder(smartFolder)
        .subscribeOn(schedulersProvider.io())

    fun hideSmartFolder(smartFolder: SmartFolder): Observable<Unit> = repository.hideSmartFolder(smartFolder)
        .subscribeOn(schedulersProvider.io())

    fun getFolderTasks(folderId: String, smartFolder: SmartFolder?, isChecked: Boolean?, value: String, budintoshToken: Int, smartFolderType: Int): Observable<Array<List<ToDoTask>>> = repository.getFolderTasks(folderId, smartFolder, isChecked, value, budintoshToken, smartFolderType)
        .subscribeOn(schedulersProvider.io())
}

