/*
 * Keeps the task list of one folder in step across the server, a local list and the Moxy view.
 * Page loads start from loadTasks or refreshData and pass through reloadSubject, where the page
 * number is chosen, into loadDataSubject, whose switchMap calls the interactor; the results are
 * applied to tasks and then rendered. User actions change tasks first and then call the
 * interactor, rolling back on Result.Error. A pending completion or deletion is held in
 * currentToDoTaskAction until a later call resolves it or an undo runs. Events on the shared
 * RxEventBus, including ones this presenter publishes, keep several open folders in step.
 */
package com.dalsaLix.ui.todo.folder

import com.chad.library.adapter.base.entity.node.BaseNode
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.mapper.todo.containsInTodayFolder
import com.dalsaLix.mapper.todo.mapToUi
import com.dalsaLix.model.common.GlobalStateItem
import com.dalsaLix.model.dialog.DialogModel
import com.dalsaLix.model.state.GlobalState
import com.dalsaLix.model.todo.ToDoItem
import com.dalsaLix.model.todo.ToDoTaskAction
import com.dalsaLix.model.todo.toggleStatus
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.mapper.todo.mapToId
import com.dalsaLix.storage.data.network.model.error.ErrorModel
import com.dalsaLix.storage.domain.interactor.todo.ToDoInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.model.todo.SmartFolder
import com.dalsaLix.storage.domain.model.todo.ToDoFolder
import com.dalsaLix.storage.domain.model.todo.ToDoOrderDto
import com.dalsaLix.storage.domain.model.todo.ToDoTask
import com.dalsaLix.storage.domain.model.todo.ToDoTaskStatus
import com.dalsaLix.storage.domain.model.todo.ToDoTasks
import com.dalsaLix.storage.domain.storage.ToDoPreferenceHelper
import com.dalsaLix.storage.domain.utils.rx.RxEventBus
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.rx.event.DomainRxEvents
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.ui.base.mvp.base.BasePresenter
import com.dalsaLix.utils.extentions.common.addRepeatingItems
import com.dalsaLix.utils.helper.ToDoHelper
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import moxy.InjectViewState
import org.telegram.messenger.R

@InjectViewState
class ToDoFolderWithTasksPresenter(
    internal val folder: ToDoFolder,
    private val schedulersProvider: SchedulersProvider,
    private val toDoInteractor: ToDoInteractor,
    internal val resourceManager: ResourceManager,
    private val toDoPreferenceHelper: ToDoPreferenceHelper,
    internal val rxEventBus: RxEventBus,
) : BasePresenter<ToDoFolderWithTasksView>() {

    private companion object {
    }

    /**
     * The single pending action behind the bulletin now shown: a completed status that has not
     * been sent yet, or a local delete that can still be undone. resetCurrentAction clears it.
     */
    private var currentToDoTaskAction: ToDoTaskAction? = null

    /**
     * Passed to mapToUi for every row. While it is true, refreshData skips reloading.
     */
    internal var isReorderModeEnabled: Boolean = false
    /**
     * Set by a folders-update event and consumed once by handleTaskToScroll after the next load.
     */
    private var scrollToBegin = false
    /**
     * Task to scroll to once it shows up in a loaded page; DeleteTaskResultHandler also sets it.
     */
    internal var taskToScroll: ToDoTask? = null

    /**
     * Each emission starts one page request in initLoadData. reloadSubject feeds it through
     * observeTriggers after the page is chosen.
     */
    private val loadDataSubject = PublishSubject.create<Unit>()
    private val loadingTasks: List<BaseNode> = createLoadingTasks()
    /**
     * Says whether the pending load appends to the list. It is read when the result arrives, not
     * when the request starts.
     */
    private val isLoadMoreSubject = BehaviorSubject.createDefault(false)
    private val reloadSubject = PublishSubject.create<Unit>()

    /**
     * nextPage is the page requested next, and totalPages comes from the last response. After page
     * 2 of 3 loads, nextPage is 3. After page 3 it is 4, past totalPages, which ends load-more.
     */
    private var nextPage = 1
    private var totalPages = 1

    /**
     * Backing list kept index-for-index with the adapter: each change here is followed by the
     * matching view call. It is internal so that DeleteTaskResultHandler can restore a task.
     */
    internal var tasks: MutableList<BaseNode> = mutableListOf()


    init {
        subscribeToRxEvents()
    }


    /**
     * The row is toggled locally first. Completing a task only shows a bulletin and records a
     * pending ChangeStatus action, with no request made here. Un-completing a task is sent at once
     * through changeTaskStatus.
     */
    fun onChangeStatusTaskAction(task: ToDoTask) {
        // Hides and clears a bulletin that belongs to this same task before a new one can appear.
        resetCurrentAction(task)

        val index = tasks.indexOfFirst { it is ToDoItem.Data && it.id == task.id }

        if (index >= 0) {
            val changedTask = task.mapToUi(resourceManager, isReorderModeEnabled).toggleStatus()
            tasks[index] = changedTask
            viewState.updateItem(index, changedTask)

            if (changedTask.status.isCompleted()) {
                viewState.showTaskStatusChangedBulletin(forkString(R.string.todo_task_completed_toast), changedTask.task, index)
                currentToDoTaskAction = ToDoTaskAction.ChangeStatus(changedTask.task)
            } else {
                changeTaskStatus(changedTask.task)
            }
        }
    }


    /**
     * Optimistic update. On Result.Error the previous item is restored at the task's current
     * index, if it is still in the list.
     */
    fun saveEditedTask(editedTask: ToDoTask) {
        val index = tasks.indexOfFirst { it is ToDoItem.Data && it.id == editedTask.id }

        if (index >= 0) {
            // Kept for rollback if the server rejects the edit.
            val previousTask = tasks[index]

            tasks[index] = editedTask.mapToUi(resourceManager, isReorderModeEnabled)
            viewState.updateItem(index, editedTask.mapToUi(resourceManager, isReorderModeEnabled))

            autoDispose(
                toDoInteractor
                    .updateTask(editedTask)
                    .observeOn(schedulersProvider.ui())
                    .subscribe(
                        { result ->
                            if (result is Result.Success) {
                                val data = result.data
                                viewState.showInfoBulletin(forkString(R.string.todo_update_task_success_message))
                                // Reloads from page 1 and scrolls back to the saved task, which
                                // may land on another row after sorting.
                                taskToScroll = data
                                refreshData()

                                // This presenter also receives the event, and
                                // handleNeedUpdateFolderEvent may refresh again when the folder
                                // matches.
                                data.folder?.let {
                                    rxEventBus.publish(DomainRxEvents.ToDoFolderNeedUpdate(it, data))
                                }
                            } else if (result is Result.Error) {
                                val currentIndex = tasks.indexOfFirst { it is ToDoItem.Data && it.id == editedTask.id }
                                if (currentIndex >= 0) {
                                    tasks[currentIndex] = previousTask
                                    viewState.updateItem(currentIndex, previousTask)
                                }
                                viewState.showErrorBulletin(result.error.getMessage(resourceManager))
                            }
                        },
                        SaveEditedTaskErrorHandler(
                            viewState
                        )
                    )
            )
        }
    }


    private fun handleNeedUpdateFolderEvent(event: DomainRxEvents.ToDoFolderNeedUpdate) {
        // Accepts the event when the folder ids match ignoring case, when this presenter shows the
        // INBOX smart folder, or when it shows TODAY and the task belongs there. An accepted event
        // reloads from page 1 and targets the task for scrolling.
        if (event.folder.mapToId().equals(folder.mapToId(), ignoreCase = true) || folder.smartFolder == SmartFolder.INBOX ||
            (event.task != null && folder.smartFolder == SmartFolder.TODAY && event.task?.containsInTodayFolder() == true)
        ) {
            taskToScroll = event.task
            logger { "handleNeedUpdateFolderEvent() ToDoFolderNeedUpdate | folder: $folder, taskToScroll:$taskToScroll" }
            refreshData()
        } else {
            logger { "handleNeedUpdateFolderEvent() ToDoFolderNeedUpdate not accept | folder: $folder, event.folder: ${event.folder}" }
        }
    }


    private fun handleRemoveTaskEvent(event: DomainRxEvents.ToDoRemoveTask) {
        // Uses the same folder filter as handleNeedUpdateFolderEvent. Because && binds tighter
        // than ||, the TODAY branch needs both of its conditions. A task that is not listed gives
        // -1, so nothing is removed.
        if (event.folder.mapToId().equals(folder.mapToId(), ignoreCase = true) ||
            folder.smartFolder == SmartFolder.INBOX ||
            folder.smartFolder == SmartFolder.TODAY && event.task.containsInTodayFolder()
        ) {

            val index = tasks.indexOfFirst { it is ToDoItem.Data && it.id == event.task.id }
            logger { "handleRemoveTaskEvent() ToDoRemoveTask folder:$folder event:$event index:$index" }

            if (index >= 0) removeItem(index)
        }
    }


    private fun handleNeedUpdateTaskEvent(event: DomainRxEvents.ToDoTaskNeedUIUpdate) {
        if (event.folder.mapToId().equals(folder.mapToId(), ignoreCase = true) || folder.smartFolder == SmartFolder.INBOX ||
            folder.smartFolder == SmartFolder.TODAY && event.task?.containsInTodayFolder() == true) {

            val index = tasks.indexOfFirst { it is ToDoItem.Data && it.id == event.task.id }
            logger { "handleNeedUpdateTaskEvent() ToDoTaskNeedUIUpdate | folder: $folder, event: $event, index: $index" }

            if (index >= 0) {
                // With completed tasks hidden, a task that became completed leaves the list
                // instead of being redrawn.
                if (
                    toDoPreferenceHelper.hideCompletedTasks &&
                    event.task.status.isCompleted()
                ) {
                    removeItem(index)
                } else {
                    tasks[index] = event.task.mapToUi(resourceManager, isReorderModeEnabled)
                    viewState.updateItem(index, tasks[index])
                }
            }
        }
    }


    private fun handleNeedUpdateFoldersEvent(event: DomainRxEvents.ToDoFoldersNeedUIUpdate) {
        // The event may name one folder to skip. Every other folder reloads, and may scroll to the
        // top afterwards.
        if (event.folderExclude != null && event.folderExclude?.mapToId() == folder.mapToId()) {
            return
        }

        scrollToBegin = event.scrollToBegin
        refreshData()
    }


    fun onDeleteTaskAction(
        task: ToDoTask,
        source: AnalyticsEvent.TodoTaskDeleted.Companion.TodoTaskDeletedSource,
    ) {
        // Removes the row at once and records its former index. removeItem ignores -1, so a task
        // that is not listed only gets the bulletin and a recorded -1.
        val index = tasks.indexOfFirst { it is ToDoItem.Data && it.id == task.id }

        removeItem(index)

        viewState.showUndoBulletinForDeletingTask(forkString(R.string.todo_task_deleted_toast), task)

        logger { "onDeleteTaskAction() | index: $index, task: $task" }

        currentToDoTaskAction = ToDoTaskAction.Delete(task, index)

        AnalyticsManager.trackEvent(AnalyticsEvent.TodoTaskDeleted(source))
    }

    /**
     * The task is reinserted only when the pending action is a Delete with a known index.
     * resetCurrentAction then clears that action for this task.
     */
    fun undoDeleteTask(task: ToDoTask) {
        logger { "undoDeleteTask() | currentToDoTaskAction: $currentToDoTaskAction, task:$task" }

        (currentToDoTaskAction as? ToDoTaskAction.Delete)?.let {
            logger { "undoDeleteTask() | index: ${it.index}, task:$task" }
            if (it.index != -1) {
                tasks.add(it.index, task.mapToUi(resourceManager, isReorderModeEnabled))

                // A size of one means the list was empty and showed the empty-state node, so a
                // full render replaces that node.
                if (tasks.size == 1) {
                    viewState.renderItems(getNodesWithTasks())
                } else {
                    viewState.addItem(it.index, tasks[it.index])
                }
            }
        }

        resetCurrentAction(task)
    }


    private fun subscribeToRxEvents() {
        autoDispose(
            rxEventBus.publisher.ofType(DomainRxEvents.ToDoEvent::class.java)
                .observeOn(rxEventBus.schedulersProvider.ui())
                .subscribeOn(schedulersProvider.io())
                .observeOn(schedulersProvider.ui())
                .subscribe {
                    when (it) {
                        is DomainRxEvents.ToDoReorderEnable -> handleReorderEnable(it)
                        is DomainRxEvents.ToDoFolderUpdateCustomOrder -> handleFolderUpdateCustomOrder(it)
                        is DomainRxEvents.ToDoRemoveTask -> handleRemoveTaskEvent(it)
                        is DomainRxEvents.ToDoFoldersNeedUIUpdate -> handleNeedUpdateFoldersEvent(it)
                        is DomainRxEvents.ToDoFolderNeedUpdate -> handleNeedUpdateFolderEvent(it)
                        is DomainRxEvents.ToDoTaskNeedUIUpdate -> handleNeedUpdateTaskEvent(it)
                    }
                }
        )
    }

    fun changeReorderMode(enabled: Boolean) {
        isReorderModeEnabled = enabled
        // Placeholder and state nodes stay as they are; only Data items get the new flag, and then
        // the whole list is rendered again.
        tasks = tasks.map { if (it is ToDoItem.Data) it.copy(isReorderModeEnabled = isReorderModeEnabled) else it }.toMutableList()
        viewState.renderItems(tasks)
    }

    /**
     * Changes only the local order; nothing is rendered or sent here. Example: in [A, B, C, D],
     * moving A onto C gives fromIndex 0 and toIndex 2, and the list becomes [B, C, A, D].
     * handleFolderUpdateCustomOrder later uploads this order.
     */
    fun reorderTasks(fromItem: ToDoItem.Data, toItem: ToDoItem.Data) {
        val fromIndex = tasks.indexOf(fromItem)
        val toIndex = tasks.indexOf(toItem)

        if (fromIndex >= 0 && toIndex >= 0) {
            tasks.removeAt(fromIndex)
            tasks.add(toIndex, fromItem)
        }
    }

    fun refreshData() {
        // A reload would overwrite the local custom order, so the refresh indicator is only turned
        // off.
        if (isReorderModeEnabled) {
            viewState.showRefreshing(false)

            return
        }

        nextPage = 1
        totalPages = 1
        viewState.showRefreshing(true)
        // Flagging the load as load-more stops observeTriggers from moving nextPage off 1. Page 1
        // is then fetched and onTasksLoadingSuccess clears the list first.
        isLoadMoreSubject.onNext(true)
        reloadSubject.onNext(Unit)
    }

    /**
     * With isLoadMore false, observeTriggers sets nextPage to totalPages, so the last known page
     * is fetched again instead of the next one.
     */
    fun loadTasks(isLoadMore: Boolean) {
        isLoadMoreSubject.onNext(isLoadMore)
        reloadSubject.onNext(Unit)
    }


    private fun handleFolderUpdateCustomOrder(event: DomainRxEvents.ToDoFolderUpdateCustomOrder) {
        // Sends each row's position and id in list order; for example, [B, C, A] becomes (0, B),
        // (1, C), (2, A). tasks must hold only Data items, because any other node fails the cast.
        // Only errors change the UI.
        if (event.folder.mapToId().equals(folder.mapToId(), ignoreCase = true)) {
            autoDispose(
                toDoInteractor.reorderTasks(
                    folder,
                    tasks.mapIndexed { index, data ->
                        ToDoOrderDto(index, (data as ToDoItem.Data).id)
                    }
                )
                    .observeOn(schedulersProvider.ui())
                    .subscribe(
                        { result ->
                            if (result is Result.Error) {
                                viewState.showErrorBulletin(result.error.getMessage(resourceManager))
                            }
                        },
                        HandleFolderUpdateCustomOrderErrorHandler(
                            viewState
                        )
                    )
            )
        }
    }


    private fun initLoadData() {
        // switchMap drops a request still in flight when a new trigger arrives, so only the latest
        // page result is processed. The folder, preferences and nextPage are read at each trigger.
        autoDispose(
            loadDataSubject
                .switchMap {
                    toDoInteractor.getFolderTasks(
                        folder.folderId,
                        folder.smartFolder,
                        toDoPreferenceHelper.hideCompletedTasks,
                        toDoPreferenceHelper.selectedSortOption.rawName,
                        nextPage,
                        50
                    )
                }
                .observeOn(schedulersProvider.ui())
                .subscribe(
                    { processTasksResult(it, isLoadMoreSubject.value == true) },
                    InitLoadDataErrorHandler(viewState)
                )
        )
    }

    /**
     * The index is taken before the request, so a success can remove that row and a failure can
     * restore it. The status already on the task picks the call: DONE checks and IN_PROGRESS
     * unchecks.
     */
    fun changeTaskStatus(task: ToDoTask) {
        val index = tasks.indexOfFirst { it is ToDoItem.Data && it.id == task.id }
        resetCurrentAction(task)

        autoDispose(
            getChangeTaskStatusObservable(task)
                .observeOn(schedulersProvider.ui())
                .subscribe(
                    { result ->
                        if (result is Result.Success) {
                            if (toDoPreferenceHelper.hideCompletedTasks && task.status.isCompleted()) {
                                removeItem(index)
                            }

                            rxEventBus.publish(DomainRxEvents.ToDoTaskNeedUIUpdate(task.folder ?: folder, task))
                        } else if (result is Result.Error) {
                            viewState.showErrorBulletin(result.error.getMessage(resourceManager))
                            // Toggles the row back to the status it showed before.
                            undoTaskStatusChanging(task, index)
                        }
                    },
                    ChangeTaskStatusErrorHandler(
                        viewState
                    )
                ),
            ToDoHelper.subscriptions
        )
    }

    fun deleteTask(task: ToDoTask) {
        // Must be read before resetCurrentAction, which clears the pending action holding the
        // index that onDeleteTaskAction recorded.
        val index = (currentToDoTaskAction as? ToDoTaskAction.Delete)?.index
        resetCurrentAction(task)

        // A row that is still shown is removed here. If onDeleteTaskAction already removed it, the
        // lookup gives -1 and the recorded index is used instead. Example: a task swiped from row
        // 3 gives -1 here and 3 from the action, so a failed delete puts it back at row 3.
        var indexTaskForRemove = tasks.indexOfFirst { it is ToDoItem.Data && it.id == task.id }
        removeItem(indexTaskForRemove)
        if (indexTaskForRemove < 0 && index != null) {
            indexTaskForRemove = index
        }

        autoDispose(
            toDoInteractor
                .removeTasks(listOf(task.id))
                .observeOn(schedulersProvider.ui())
                .subscribe(
                    DeleteTaskResultHandler(
                        task = task,
                        presenter = this,
                        index = indexTaskForRemove
                    ),
                    DeleteTaskErrorHandler(
                        viewState
                    )
                ),
            ToDoHelper.subscriptions
        )
    }

    fun onReorderClick() {
        rxEventBus.publish(DomainRxEvents.ToDoReorderEnable())
    }

    fun onOpenTaskClick(item: ToDoItem.Data) {
        viewState.openTaskEditor(item.task)
    }


    /**
     * Maps the given task and toggles its status again. When the index is out of range, only the
     * analytics event is sent.
     */
    fun undoTaskStatusChanging(task: ToDoTask, index: Int) {
        resetCurrentAction(task)

        if (index in tasks.indices) {
            val changedTask = task.mapToUi(resourceManager, isReorderModeEnabled).toggleStatus()
            tasks[index] = changedTask
            viewState.updateItem(index, changedTask)
        }

        AnalyticsManager.trackEvent(AnalyticsEvent.TodoTaskMarkedUndo)
    }

    fun onRemoveTaskClick(task: ToDoTask) {
        viewState.showConfirmRemoveTask(
            DialogModel(
                forkString(R.string.todo_delete_task_alert_title),
                forkString(R.string.todo_delete_task_alert_message),
                forkString(R.string.common_cancel),
                forkString(R.string.common_delete),
            ),
            task
        )
    }


    fun onScrolledBeyondThreshold() {
        taskToScroll = null
    }

    /**
     * Twelve placeholder rows show until the first page arrives. The load pipeline and the trigger
     * observer are subscribed before the first trigger, because a PublishSubject drops emissions
     * made before anyone subscribes.
     */
    override fun onFirstViewAttach() {
        super.onFirstViewAttach()

        if (tasks.isEmpty()) {
            viewState.renderItems(loadingTasks)
            viewState.onLoadMoreComplete()
        }

        initLoadData()
        observeTriggers()
        loadTasks(isLoadMore = true)
    }

    private fun observeTriggers() {
        autoDispose(
            reloadSubject.subscribe {
                if (isLoadMoreSubject.value != true) {
                    nextPage = totalPages
                }
                loadDataSubject.onNext(Unit)
            }
        )
    }

    private fun processTasksResult(result: Result<ToDoTasks>, isLoadMore: Boolean) {
        if (result is Result.Success) {
            onTasksLoadingSuccess(result.data, isLoadMore)
        } else if (result is Result.Loading) {
            onTasksLoading(isLoadMore)
        } else if (result is Result.Error) {
            onTasksLoadingError(result.error, isLoadMore)
        }
    }

    private fun onTasksLoadingSuccess(newTasks: ToDoTasks, isLoadMore: Boolean) {
        viewState.showRefreshing(false)

        val tasksForUi = newTasks.mapToUi(resourceManager, isReorderModeEnabled)

        // Only a page-1 result replaces the list; later pages are appended.
        if (nextPage == 1) tasks.clear()

        nextPage = newTasks.page + 1
        totalPages = newTasks.totalPages

        // A load-more result with a non-zero page count is appended through onLoadMoreItems. Any
        // other result renders the list whole, or only the empty-state node when the page has no
        // tasks.
        if (isLoadMore && totalPages != 0) {
            onLoadMoreTasks(tasksForUi)
        } else {
            if (tasksForUi.isEmpty()) {
                val emptyItem = mutableListOf<BaseNode>(GlobalStateItem(GlobalState.Empty.ToDoTasks))
                viewState.renderItems(emptyItem)
                viewState.onLoadMoreComplete()
            } else {
                tasks.addAll(tasksForUi)
                viewState.renderItems(getNodesWithTasks())
                handleTaskToScroll()
            }
        }

        if (nextPage > totalPages) {
            viewState.onLoadMoreComplete()
        } else {
            viewState.resetLoadMore()
        }
    }

    private fun onLoadMoreTasks(newTasks: List<BaseNode>) {
        tasks.addAll(newTasks)
        viewState.onLoadMoreItems(getNodesWithTasks())
        handleTaskToScroll()
    }

    /**
     * The target is kept across pages until it is found, or cleared once nextPage passes
     * totalPages.
     */
    internal fun handleTaskToScroll() {
        // A pending target task takes priority over scrolling to the top, and scrollToBegin is
        // cleared even when the list is empty.
        if (taskToScroll != null) {
            val index = tasks.indexOfFirst { (it is ToDoItem.Data && it.id == taskToScroll?.id) }

            if (index >= 0) {
                viewState.scrollTo(index)
                taskToScroll = null
            } else if (nextPage > totalPages) {
                taskToScroll = null
            }
        } else if (scrollToBegin) {
            scrollToBegin = false

            if (tasks.isNotEmpty()) {
                viewState.scrollTo(0)
            }
        }
    }

    private fun onTasksLoading(isLoadMore: Boolean) {
        if (!isLoadMore) viewState.showRefreshing(true)
    }

    private fun onTasksLoadingError(error: ErrorModel, isLoadMore: Boolean) {
        viewState.showRefreshing(false)

        // A failed append keeps the rows already shown and adds the error node only when there are
        // none. A failed full load appends the error node after the current rows.
        if (isLoadMore) {
            viewState.onLoadMoreError()
            viewState.showErrorBulletin(error.getMessage(resourceManager))
            if (tasks.isEmpty()) displayErrorNodes(error = error)
        } else {
            displayErrorNodes(error = error)
        }
    }

    private fun displayErrorNodes(error: ErrorModel) {
        val errorState = if (error.isNoConnectionStatus()) {
            GlobalState.NoInternet
        } else {
            GlobalState.Unexpected
        }

        viewState.renderItems(getNodesWithTasks(listOf<BaseNode>(GlobalStateItem(errorState))))
    }


    /**
     * Builds a new list of the current tasks followed by the extra nodes, so the view never holds
     * the backing list itself.
     */
    private fun getNodesWithTasks(items: List<BaseNode> = emptyList()): List<BaseNode> = mutableListOf<BaseNode>().apply {
        addAll(tasks)
        addAll(items)
    }


    private fun createLoadingTasks(): List<BaseNode> {
        return mutableListOf<BaseNode>().addRepeatingItems(12) { ToDoItem.Placeholder }
    }

    private fun handleReorderEnable(event: DomainRxEvents.ToDoReorderEnable) {
        if (event.folder != null && event.folder?.mapToId() == folder.mapToId()) {
            if (!isReorderModeEnabled && tasks.isEmpty()) {
                rxEventBus.publish(DomainRxEvents.ToDoReorderEnable(null, false))
                return
            }

            changeReorderMode(!isReorderModeEnabled)
            viewState.changeReorderMode(isReorderModeEnabled)
        }
    }

    /**
     * Out-of-range indexes, including -1 from failed lookups, are ignored. Removing the last row
     * renders the empty-state node.
     */
    private fun removeItem(index: Int) {
        if (index >= 0 && index < tasks.size) {
            val item = tasks.removeAt(index)
            viewState.removeItem(index, item)

            if (tasks.isEmpty()) {
                viewState.renderItems(getNodesWithTasks(listOf<BaseNode>(GlobalStateItem(GlobalState.Empty.ToDoTasks))))
            }
        }
    }

    private fun getChangeTaskStatusObservable(task: ToDoTask) =
        when (task.status) {
            ToDoTaskStatus.DONE -> toDoInteractor.checkTasks(listOf(task.id))
            ToDoTaskStatus.IN_PROGRESS -> toDoInteractor.uncheckTasks(listOf(task.id))
        }

    /**
     * With a null task, any pending action is cleared. With a task, only an action for that same
     * task id is cleared and its bulletin hidden.
     */
    private fun resetCurrentAction(task: ToDoTask?) {
        currentToDoTaskAction?.let { action ->
            if (task != null && action.task?.id != task.id) return

            viewState.hideBulletin(true)
            currentToDoTaskAction = null
        }
    }

    // Writes to the to-do logger only when logging is enabled
    private inline fun logger(message: () -> String) {
        // The message lambda runs only when logging is enabled, so the string is not built
        // otherwise.
        val toDoLogger = ToDoHelper.toDoLogger
        if (StorageGateway.isLogsEnabled) {
            toDoLogger.timber.d(toDoLogger.tagPrefix + " " + message())
        }
    }
}
