package com.dalsaLix.storage.data.repository.todo

import com.dalsaLix.storage.data.locale.db.dao.main.ToDoFoldersDao
import com.dalsaLix.storage.data.locale.db.dao.main.ToDoRecommendedFoldersDao
import com.dalsaLix.storage.data.mapper.todo.mapToDb
import com.dalsaLix.storage.data.mapper.todo.mapToDomain
import com.dalsaLix.storage.data.mapper.todo.mapToRequest
import com.dalsaLix.storage.data.network.api.own.ToDoApi
import com.dalsaLix.storage.data.network.handlers.impl.ApiErrorHandler
import com.dalsaLix.storage.data.network.handlers.impl.ToDoFirebaseErrorHandler
import com.dalsaLix.storage.data.network.model.request.todo.ChangeVisibilitySmartFolderRequest
import com.dalsaLix.storage.data.network.model.request.todo.CreateInviteLinkRequest
import com.dalsaLix.storage.data.network.model.request.todo.CreateToDoFolderRequest
import com.dalsaLix.storage.data.network.model.request.todo.CreateToDoTaskRequest
import com.dalsaLix.storage.data.network.model.request.todo.GetToDoFolderRequest
import com.dalsaLix.storage.data.network.model.request.todo.GetToDoFolderTasksRequest
import com.dalsaLix.storage.data.network.model.request.todo.GetToDoFoldersRequest
import com.dalsaLix.storage.data.network.model.request.todo.GetToDoTaskRequest
import com.dalsaLix.storage.data.network.model.request.todo.ManageInviteLinkRequest
import com.dalsaLix.storage.data.network.model.request.todo.ManageToDoFolderRequest
import com.dalsaLix.storage.data.network.model.request.todo.ManageToDoTasksRequest
import com.dalsaLix.storage.data.network.model.request.todo.RedeemInviteRequest
import com.dalsaLix.storage.data.network.model.request.todo.ReorderTasksRequest
import com.dalsaLix.storage.data.network.model.request.todo.ReorderToDoFoldersRequest
import com.dalsaLix.storage.data.network.model.request.todo.SearchToDoTasksRequest
import com.dalsaLix.storage.data.network.model.request.todo.UpdateToDoFolderRequest
import com.dalsaLix.storage.data.network.model.request.todo.UpdateToDoTaskRequest
import com.dalsaLix.storage.data.utils.extentions.handleError
import com.dalsaLix.storage.data.utils.extentions.mapSuccess
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.todo.SmartFolder
import com.dalsaLix.storage.domain.model.todo.ToDoFolder
import com.dalsaLix.storage.domain.model.todo.ToDoInviteLink
import com.dalsaLix.storage.domain.model.todo.ToDoOrderDto
import com.dalsaLix.storage.domain.model.todo.ToDoPriority
import com.dalsaLix.storage.domain.model.todo.ToDoRepeat
import com.dalsaLix.storage.domain.model.todo.ToDoTask
import com.dalsaLix.storage.domain.model.todo.ToDoTasks
import com.dalsaLix.storage.domain.model.todo.ToDoTaskReminder
import com.dalsaLix.storage.domain.repository.todo.ToDoRepository
import com.dalsaLix.storage.domain.utils.extensions.retryOnSyncTokenExpired
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider

import io.reactivex.Completable
import io.reactivex.Observable

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZonedDateTime
import java.util.concurrent.TimeUnit

/**
 * Receives its remote source, DAOs, account source, schedulers and both error handlers through the
 * constructor, and holds no mutable state of its own.
 */
class ToDoRepositoryImpl(
    private val toDoApi: ToDoApi,
    private val toDoFoldersDao: ToDoFoldersDao,
    private val toDoRecommendedFoldersDao: ToDoRecommendedFoldersDao,
    internal val telegramGateway: TelegramGateway,
    private val schedulersProvider: SchedulersProvider,
    private val errorHandler: ApiErrorHandler,
    private val firebaseErrorHandler: ToDoFirebaseErrorHandler,
) : ToDoRepository {

    /**
     * Read from telegramGateway on every access rather than stored, so each call uses the account
     * selected at that moment; a stream built by a subscribe method stays bound to the account
     * selected when it was created.
     */
    private val userId: Long
        get() = telegramGateway.selectedAccountId

    /**
     * Only success or failure reaches the caller and nothing is written to the local table here;
     * the folder appears locally once getFolders or getFolder stores it.
     */
    override fun createFolder(name: String): Observable<Result<Unit>> {
        return toDoApi
            .createFolder(CreateToDoFolderRequest(name))
            .mapSuccess(firebaseErrorHandler) { Result.success(Unit) }
            .retryOnSyncTokenExpired()
            .handleError(errorHandler)
    }

    /**
     * Fetches one folder and, when the reply carries one, stores it locally before emitting the
     * same Result, so a subscribeOnFolder stream already holds the row when the caller gets the
     * result.
     */
    override fun getFolder(folderId: String): Observable<Result<ToDoFolder>> {
        return toDoApi
            .getFolder(request = GetToDoFolderRequest(folderId))
            .mapSuccess(firebaseErrorHandler) { Result.success(it.mapToDomain(telegramGateway)) }
            .retryOnSyncTokenExpired()
            .handleError(errorHandler)
            .flatMap { result ->
                val folder = result.data
                // When the Result carries no folder, the database is skipped and the Result is
                // emitted unchanged.
                if (folder != null) {
                    Completable
                        .fromCallable {
                            // The stored row is looked up by the same five keys that
                            // subscribeOnFolder watches, with a missing id, smart folder or
                            // creator turned into an empty string, so a smart folder without an id
                            // can still be matched by its smart-folder name.
                            val folderDb = toDoFoldersDao.getFolderSync(
                                userId = userId,
                                folderId = folder.folderId.orEmpty(),
                                smartFolder = folder.smartFolder?.name.orEmpty(),
                                name = folder.name,
                                createdBy = folder.createdBy.orEmpty(),
                            )
                            // An existing row keeps its place, and a folder not yet stored is put
                            // last by using the current count as its index: with three stored
                            // folders indexed 0, 1 and 2, the new one gets 3.
                            val orderIndex = folderDb?.orderIndex ?: toDoFoldersDao.getFoldersCount(userId)
                            // Runs on the IO scheduler, and the Result is emitted only after the
                            // write finishes; a database exception here reaches subscribers as an
                            // error signal, because handleError sits earlier in the chain and
                            // never sees it.
                            toDoFoldersDao.upsertFolder(folder.mapToDb(userId, orderIndex = orderIndex))
                        }.subscribeOn(schedulersProvider.io())
                        .andThen(Observable.just(result))
                } else {
                    Observable.just(result)
                }
            }
    }

    /**
     * Fetches the folder list, converts each folder to a domain folder, then saves the whole list
     * for the current account and emits it only after the save completes.
     */
    override fun getFolders(): Observable<Result<List<ToDoFolder>>> {
        return toDoApi
            .getFolders(request = GetToDoFoldersRequest(null, 100))
            .mapSuccess(firebaseErrorHandler) { Result.success(it.map { folder -> folder.mapToDomain(telegramGateway) }) }
            .retryOnSyncTokenExpired()
            .handleError(errorHandler)
            .flatMap { result ->
                // A failed call is passed on unchanged and leaves the stored folders alone.
                if (result !is Result.Success) return@flatMap Observable.just(result)
                val folders = result.data
                // The database rows are built on the thread that delivers the network result; only
                // the write itself is moved to the IO scheduler.
                val foldersDb = folders.mapToDb(userId)
                Completable
                    .fromAction {
                        // As in getFolder, a failing write surfaces as an error signal rather than
                        // as a failed Result.
                        toDoFoldersDao.upsertFolders(userId, foldersDb)
                    }.subscribeOn(schedulersProvider.io())
                    .andThen(Observable.just(Result.success(folders)))
            }
    }

    /**
     * Entries for which SmartFolder.map returns null are dropped, so the list can be shorter than
     * the server's reply.
     */
    override fun getRecommendedFolders(): Observable<Result<List<SmartFolder>>> {
        return toDoApi
            .getRecommendedFolders()
            .mapSuccess(firebaseErrorHandler) { Result.success(it.mapNotNull(SmartFolder.Companion::map)) }
            .retryOnSyncTokenExpired()
            .handleError(errorHandler)
    }

    /**
     * Removes the folder on the server only; the local row stays until removeFolderLocal runs, so
     * callers needing both must chain them.
     */
    override fun removeFolder(folderId: String): Observable<Result<Unit>> {
        return toDoApi.removeFolder(ManageToDoFolderRequest(folderId))
            .mapSuccess(firebaseErrorHandler) { Result.success(Unit) }
            .retryOnSyncTokenExpired()
            .handleError(errorHandler)
    }

    /**
     * No scheduler is set, so the delete runs on whatever thread subscribes, and the caller
     * decides where it executes.
     */
    override fun removeFolderLocal(folderId: String): Completable {
        return Completable.fromAction { toDoFoldersDao.deleteFolder(userId, folderId) }
    }

    /**
     * The request takes the name first and the id second, the reverse of this method's parameter
     * order.
     */
    override fun updateFolder(folderId: String, name: String): Observable<Result<Unit>> {
        return toDoApi.updateFolder(UpdateToDoFolderRequest(name, folderId))
            .mapSuccess(firebaseErrorHandler) { Result.success(Unit) }
            .retryOnSyncTokenExpired()
            .handleError(errorHandler)
    }

    override fun redeemInvite(code: String): Observable<Result<Unit>> {
        return toDoApi.redeemInvite(RedeemInviteRequest(code))
            .mapSuccess(firebaseErrorHandler) { Result.success(Unit) }
            .retryOnSyncTokenExpired()
            .handleError(errorHandler)
    }

    override fun leaveFolder(folderId: String): Observable<Result<Unit>> {
        return toDoApi.leaveFolder(ManageToDoFolderRequest(folderId))
            .mapSuccess(firebaseErrorHandler) { Result.success(Unit) }
            .retryOnSyncTokenExpired()
            .handleError(errorHandler)
    }

    /**
     * The list is sent in the given order; the stored orderIndex values are not changed here.
     */
    override fun reorderFolders(folderIds: List<String>): Observable<Result<Unit>> {
        return toDoApi.reorderFolders(ReorderToDoFoldersRequest(folderIds))
            .mapSuccess(firebaseErrorHandler) { Result.success(Unit) }
            .retryOnSyncTokenExpired()
            .handleError(errorHandler)
    }

    override fun createTask(
        name: String,
        description: String?,
        date: LocalDate?,
        time: LocalTime?,
        folderId: String?,
        reminder: ToDoTaskReminder?,
        priority: ToDoPriority?,
        repeat: ToDoRepeat?
    ): Observable<Result<ToDoTask>> {
        // reminder is mapped only when present, whereas priority and repeat call mapToRequest
        // directly on a nullable value, so those extensions handle null themselves; the hour
        // offset from getTimeZoneOffset is sent alongside the date and time.
        return toDoApi.createTask(
            CreateToDoTaskRequest(
                name = name,
                description = description,
                date = date,
                time = time,
                folderId = folderId,
                reminder = reminder?.mapToRequest(),
                timeZoneOffset = getTimeZoneOffset(),
                priority = priority.mapToRequest(),
                repeat = repeat.mapToRequest(),
            )
        )
            .mapSuccess(firebaseErrorHandler) { Result.success(it.mapToDomain(telegramGateway)) }
            .retryOnSyncTokenExpired()
            .handleError(errorHandler)
    }

    override fun getFolderTasks(
        folderId: String?,
        smartFolder: SmartFolder?,
        isChecked: Boolean?,
        sortOption: String?,
        page: Int,
        limit: Int,
    ): Observable<Result<ToDoTasks>> {
        // An empty folderId is sent as null, the same as no id. The smart folder goes by its name
        // in upper case, unlike hideSmartFolder and enableSmartFolder, which send the name
        // unchanged, and reorderTasks, which sends mapToId.
        return toDoApi
            .getFolderTasks(
                request = GetToDoFolderTasksRequest(
                    folderId = folderId?.takeIf { it.isNotEmpty() },
                    folder = smartFolder?.name?.uppercase(),
                    checked = isChecked,
                    sortOption = sortOption,
                    timeZoneOffset = getTimeZoneOffset(),
                    page = page,
                    limit = limit,
                )
            )
            .mapSuccess(firebaseErrorHandler) { Result.success(it.mapToDomain(telegramGateway)) }
            .retryOnSyncTokenExpired()
            .handleError(errorHandler)
    }

    override fun getTask(taskId: String): Observable<Result<ToDoTask>> {
        return toDoApi.getTask(request = GetToDoTaskRequest(taskId = taskId))
            .mapSuccess(firebaseErrorHandler) { Result.success(it.mapToDomain(telegramGateway)) }
            .retryOnSyncTokenExpired()
            .handleError(errorHandler)
    }

    override fun removeTasks(taskIds: List<String>): Observable<Result<Unit>> {
        return toDoApi.removeTasks(request = ManageToDoTasksRequest(taskIds = taskIds))
            .mapSuccess(firebaseErrorHandler) { Result.success(Unit) }
            .retryOnSyncTokenExpired()
            .handleError(errorHandler)
    }

    /**
     * removeTasks, checkTasks and uncheckTasks build the same ManageToDoTasksRequest from the id
     * list and differ only in the endpoint called.
     */
    override fun checkTasks(taskIds: List<String>): Observable<Result<Unit>> {
        return toDoApi.checkTasks(request = ManageToDoTasksRequest(taskIds = taskIds))
            .mapSuccess(firebaseErrorHandler) { Result.success(Unit) }
            .retryOnSyncTokenExpired()
            .handleError(errorHandler)
    }

    override fun uncheckTasks(taskIds: List<String>): Observable<Result<Unit>> {
        return toDoApi.uncheckTasks(request = ManageToDoTasksRequest(taskIds = taskIds))
            .mapSuccess(firebaseErrorHandler) { Result.success(Unit) }
            .retryOnSyncTokenExpired()
            .handleError(errorHandler)
    }

    override fun updateTask(
        taskId: String,
        name: String,
        description: String?,
        date: LocalDate?,
        time: LocalTime?,
        folderId: String?,
        reminder: ToDoTaskReminder?,
        priority: ToDoPriority?,
        repeat: ToDoRepeat?
    ): Observable<Result<ToDoTask>> {
        // Builds its request from the same fields and mappings as createTask plus taskId, so the
        // two need to be kept in step when a field is added.
        return toDoApi
            .updateTask(
                request = UpdateToDoTaskRequest(
                    taskId = taskId,
                    name = name,
                    description = description,
                    date = date,
                    time = time,
                    folderId = folderId,
                    reminder = reminder?.mapToRequest(),
                    timeZoneOffset = getTimeZoneOffset(),
                    priority = priority.mapToRequest(),
                    repeat = repeat.mapToRequest(),
                )
            )
            .mapSuccess(firebaseErrorHandler) { Result.success(it.mapToDomain(telegramGateway)) }
            .retryOnSyncTokenExpired()
            .handleError(errorHandler)
    }

    /**
     * page and limit are passed through unchanged, with no defaults or bounds applied here.
     */
    override fun searchTasks(query: String, page: Int, limit: Int): Observable<Result<ToDoTasks>> {
        return toDoApi
            .searchTasks(request = SearchToDoTasksRequest(query, page, limit))
            .mapSuccess(firebaseErrorHandler) { Result.success(it.mapToDomain(telegramGateway)) }
            .retryOnSyncTokenExpired()
            .handleError(errorHandler)
    }

    /**
     * The invite link reply is mapped without telegramGateway, unlike folder and task replies.
     */
    override fun createInviteLink(folderId: String): Observable<Result<ToDoInviteLink>> {
        return toDoApi
            .createInviteLink(CreateInviteLinkRequest(folderId))
            .mapSuccess(firebaseErrorHandler) { Result.success(it.mapToDomain()) }
            .retryOnSyncTokenExpired()
            .handleError(errorHandler)
    }

    /**
     * Removes the link on the server only; removeInviteLinkLocally is the matching change to the
     * stored folder row.
     */
    override fun removeInviteLink(linkId: String): Observable<Result<Unit>> {
        return toDoApi
            .removeInviteLink(ManageInviteLinkRequest(linkId))
            .mapSuccess(firebaseErrorHandler) { Result.success(Unit) }
            .retryOnSyncTokenExpired()
            .handleError(errorHandler)
    }

    /**
     * Like removeFolderLocal, this sets no scheduler and edits only the row for the current
     * account.
     */
    override fun removeInviteLinkLocally(folderId: String, linkId: String): Completable {
        return Completable.fromAction {
            toDoFoldersDao.removeInviteLinkLocally(
                userId = userId,
                folderId = folderId,
                linkId = linkId,
            )
        }
    }

    /**
     * Sends the smart folder's name as it stands; enableSmartFolder below builds the same request
     * for the opposite switch.
     */
    override fun hideSmartFolder(smartFolder: SmartFolder): Observable<Result<Unit>> {
        return toDoApi
            .hideSmartFolder(ChangeVisibilitySmartFolderRequest(smartFolder.name))
            .mapSuccess(firebaseErrorHandler) { Result.success(Unit) }
            .retryOnSyncTokenExpired()
            .handleError(errorHandler)
    }

    override fun enableSmartFolder(smartFolder: SmartFolder): Observable<Result<Unit>> {
        return toDoApi
            .enableSmartFolder(ChangeVisibilitySmartFolderRequest(smartFolder.name))
            .mapSuccess(firebaseErrorHandler) { Result.success(Unit) }
            .retryOnSyncTokenExpired()
            .handleError(errorHandler)
    }

    /**
     * Both the folder id and the smart folder id are sent; either can be null, depending on which
     * kind of folder is passed.
     */
    override fun reorderTasks(folder: ToDoFolder, order: List<ToDoOrderDto>): Observable<Result<Unit>> {
        return toDoApi
            .reorderTasks(
                request = ReorderTasksRequest(
                    folderId = folder.folderId,
                    smartFolder = folder.smartFolder?.mapToId(),
                    order = order.map { it.mapToRequest() },
                ),
            )
            .mapSuccess(firebaseErrorHandler) { Result.success(Unit) }
            .retryOnSyncTokenExpired()
            .handleError(errorHandler)
    }

    /**
     * Watches the stored row under the same five keys that getFolder uses when saving, so a folder
     * saved there is the one observed here. distinctUntilChanged drops equal repeated rows before
     * mapping, and no network call or token retry is involved.
     */
    override fun subscribeOnFolder(folder: ToDoFolder): Observable<Result<ToDoFolder>> {
        return toDoFoldersDao
            .getFolderFlowable(
                userId = userId,
                folderId = folder.folderId.orEmpty(),
                smartFolder = folder.smartFolder?.name.orEmpty(),
                name = folder.name,
                createdBy = folder.createdBy.orEmpty(),
            )
            .toObservable()
            .distinctUntilChanged()
            .map { Result.success(it.mapToDomain(telegramGateway)) }
            .handleError(errorHandler)
    }

    /**
     * Emits the account's full folder list each time the DAO emits a list that differs from the
     * previous one, so getFolders writes reach this stream.
     */
    override fun subscribeOnFolders(): Observable<Result<List<ToDoFolder>>> {
        return toDoFoldersDao
            .getFoldersFlowable(userId = userId)
            .toObservable()
            .distinctUntilChanged()
            .map { folders ->
                Result.success(folders.map { folder -> folder.mapToDomain(telegramGateway) })
            }
            .handleError(errorHandler)
    }

    /**
     * Whole hours of the device's current UTC offset, truncated toward zero: +05:30 is 19800
     * seconds and gives 5, and -03:30 is -12600 and gives -3, so half-hour zones lose their
     * minutes. It is read on each request, so a zone change applies from the next call.
     */
    private fun getTimeZoneOffset(): Int {
        return TimeUnit.SECONDS.toHours(
            ZonedDateTime.now().offset.totalSeconds.toLong(),
        ).toInt()
    }

}
