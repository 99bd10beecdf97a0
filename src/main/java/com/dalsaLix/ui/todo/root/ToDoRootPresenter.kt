package com.dalsaLix.ui.todo.root

import com.chad.library.adapter.base.entity.node.BaseNode
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.mapper.todo.displayName
import com.dalsaLix.mapper.todo.mapToName
import com.dalsaLix.mapper.todo.mapToUi
import com.dalsaLix.mapper.todo.toDoTaskDateFormatter
import com.dalsaLix.mapper.todo.toDoTaskTimeFormatter
import com.dalsaLix.model.common.DetailsIconItem
import com.dalsaLix.model.common.GlobalStateItem
import com.dalsaLix.model.common.deeplink.DeepLinkParams
import com.dalsaLix.model.dialog.ItemsDetailsDialogModel
import com.dalsaLix.model.state.GlobalState
import com.dalsaLix.model.todo.CreateTaskOptions
import com.dalsaLix.model.todo.ToDoItem
import com.dalsaLix.model.todo.toggleStatus
import com.dalsaLix.model.todo.ToDoTaskAction
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.mapper.todo.mapToId
import com.dalsaLix.storage.data.mapper.todo.mapToIds
import com.dalsaLix.storage.data.network.model.error.ErrorModel
import com.dalsaLix.storage.data.network.model.error.firebase.ToDoErrorStatus
import com.dalsaLix.storage.data.utils.time.TimeController
import com.dalsaLix.storage.domain.interactor.todo.ToDoInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent.TodoFolderDeleted.Companion.TodoFolderDeletedSource
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent.TodoFoldersOpened.Companion.TodoFoldersOpenedSource
import com.dalsaLix.storage.domain.model.common.Hint
import com.dalsaLix.storage.domain.model.todo.SmartFolder
import com.dalsaLix.storage.domain.model.todo.ToDoFolder
import com.dalsaLix.storage.domain.model.todo.ToDoPriority
import com.dalsaLix.storage.domain.model.todo.ToDoRepeat
import com.dalsaLix.storage.domain.model.todo.ToDoSortOption
import com.dalsaLix.storage.domain.model.todo.ToDoTask
import com.dalsaLix.storage.domain.model.todo.ToDoTaskStatus
import com.dalsaLix.storage.domain.model.todo.ToDoTasks
import com.dalsaLix.storage.domain.storage.HintsPreferenceHelper
import com.dalsaLix.storage.domain.storage.ToDoPreferenceHelper
import com.dalsaLix.storage.domain.utils.rx.RxEventBus
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.rx.event.DomainRxEvents
import com.dalsaLix.storage.domain.utils.rx.event.RxEvent
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.ui.base.mvp.base.BasePresenter
import com.dalsaLix.utils.extentions.common.addRepeatingItems
import com.dalsaLix.utils.extentions.common.capitalizeOnlyFirstSymbol
import com.dalsaLix.utils.extentions.rx.subscribeWithErrorHandle
import com.dalsaLix.utils.extentions.rx.withLoadingDialog
import com.dalsaLix.utils.helper.ForkPremiumHelper
import com.dalsaLix.utils.helper.ToDoHelper

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

import java.time.LocalDate
import java.time.LocalTime
import java.util.concurrent.TimeUnit

import moxy.InjectViewState

import org.telegram.messenger.ApplicationLoader
import org.telegram.messenger.R

/**
 * Constructed with its collaborators; deepLinkParams is a var because handleDeepLinkParams
 * replaces it, and subscribeToFolders reads it again later to retry a folder link.
 */
@InjectViewState
class ToDoRootPresenter(
    private var deepLinkParams: DeepLinkParams.ToDoParams?,
    private val hintsPreferenceHelper: HintsPreferenceHelper,
    internal val resourceManager: ResourceManager,
    private val schedulersProvider: SchedulersProvider,
    private val toDoInteractor: ToDoInteractor,
    private val toDoPreferenceHelper: ToDoPreferenceHelper,
    private val rxEventBus: RxEventBus
) : BasePresenter<ToDoRootView>() {

    companion object {
        /**
         * Paging is one-based. When nextPage equals this value the next search result is treated
         * as a first page, which shows skeletons and tracks the search analytics event.
         */
        private const val FIRST_PAGE = 1

        /**
         * Number of tasks requested per search page, passed to searchTasks along with nextPage.
         */
        private const val TASKS_PAGE_SIZE = 50
        /**
         * Number of placeholder rows shown while the first search page loads.
         */
        private const val TASKS_SKELETON_SIZE = 12

        /**
         * Debounce in milliseconds applied to the combined search triggers, so a burst of query
         * and reload changes produces a single request.
         */
        private const val SEARCH_REQUEST_DELAY = 500L
    }

    /**
     * Index into folders for the selected tab. selectTab clamps it, and task creation, reorder and
     * analytics read folders at this index.
     */
    private var currentTabPosition = 0
    /**
     * Pending undoable action (a delete or a completion) whose bulletin is still showing.
     * resetCurrentAction clears it, and deleteTask reads its stored index.
     */
    private var currentToDoTaskAction: ToDoTaskAction? = null
    /**
     * Stays false until a deep link has been consumed. A folder link whose folder is not yet a tab
     * keeps it false, so subscribeToFolders retries when the folders change.
     */
    private var deepLinkParamsHandled = false
    /**
     * Selects which branch changeReorderMode takes: task reorder when true, folder reorder
     * otherwise.
     */
    private var isReorderingTasksModeEnabled = false
    private var isFoldersReorderModeEnabled = false
    /**
     * attachView re-sends the folders only when this flag and isConfigurationChanged are both set.
     */
    private var wasDetached = false
    /**
     * Folder captured when task reorder starts. Later reorder events use it even if the selected
     * tab has changed since then.
     */
    private var folderWhenReorderEnabled: ToDoFolder? = null
    /**
     * Options chosen in the scheduler for the next quick task. They are cleared only after a
     * successful creation, so they survive a failed send.
     */
    private var createTaskOptions: CreateTaskOptions? = null
    private var isConfigurationChanged = false
    /**
     * Skeleton list built once and rendered for every first-page search.
     */
    private val loadingTasks = createLoadingTasks()
    /**
     * Holds the trimmed search text and starts empty. The search filter reads its current value
     * rather than the combined tuple.
     */
    private val searchQuery = BehaviorSubject.createDefault("")
    /**
     * Fire-and-forget load trigger. observeTriggers adjusts nextPage and then forwards each value
     * to loadDataSubject.
     */
    private val reload = PublishSubject.create<Boolean>()
    private val loadDataSubject = BehaviorSubject.createDefault(false)
    private val searchVisibilitySubject = BehaviorSubject.createDefault(false)
    /**
     * Tells both observeTriggers and the search result handler whether the pending load appends to
     * the list or replaces it.
     */
    private val isLoadMoreSubject = BehaviorSubject.createDefault(false)
    /**
     * Replaced wholesale on each successful fetch and passed as a copy to the folder settings
     * screen.
     */
    private val recommendedFolders = mutableListOf<SmartFolder>()

    /**
     * UI nodes currently in the list. Indices here match the positions passed to the view's
     * updateItem, removeItem and addItem, so every mutation is mirrored to the view at the same
     * index.
     */
    internal var tasks = mutableListOf<BaseNode>()
    /**
     * Starts with the Today and Inbox smart folders, which have no id, until subscribeToFolders
     * replaces the list with server data.
     */
    internal var folders = buildInitialFolders().toMutableList()
    /**
     * Page to request next. onTasksLoadingSuccess sets it to the returned page plus one, and
     * resetTasksAndPaging and observeTriggers also set it.
     */
    private var nextPage = FIRST_PAGE
    private var totalPages = FIRST_PAGE
    /**
     * Folder ids in the order left by the last drag. They are compared with the current ids when
     * folder reorder mode ends, to decide whether anything must be saved or reverted.
     */
    private var newOrderFoldersIds = listOf<String>()

    /**
     * Writes a debug line only when logging is enabled.
     */
    init {
        val toDoLogger = ToDoHelper.toDoLogger
        if (StorageGateway.isLogsEnabled) {
            toDoLogger.timber.d("${toDoLogger.tagPrefix} ToDoRootPresenter init()")
        }
    }

    /**
     * Restores menu state from preferences, then starts the search, trigger and bus subscriptions
     * before any data arrives. It shows the placeholder folders, subscribes to the folder stream
     * and only then fetches, so the fetched list reaches the tabs through that subscription.
     */
    override fun onFirstViewAttach() {
        val toDoLogger = ToDoHelper.toDoLogger
        if (StorageGateway.isLogsEnabled) {
            toDoLogger.timber.d("${toDoLogger.tagPrefix} ToDoRootPresenter onFirstViewAttach()")
        }
        viewState.updateCompletedTasksSubMenuItem(toDoPreferenceHelper.hideCompletedTasks)
        viewState.updateSelectedSortOptionSubMenuItem(toDoPreferenceHelper.selectedSortOption)
        viewState.setSearchVisibility(isVisible = false)
        observeSearchQuery()
        observeTriggers()
        listenGlobalRxEvents()
        viewState.updateFolders(folders = folders)
        subscribeToFolders()
        subscribeToRxEvents()
        fetchFolders()
        // The create-task tooltip needs both the hint still pending and the network online. It is
        // recorded as shown before it is displayed.
        with(Hint.ToDoCreateTaskInfo) {
            if (hintsPreferenceHelper.shouldShowHint(this) &&
                ApplicationLoader.isNetworkOnline()
            ) {
                hintsPreferenceHelper.onHintShown(this)
                viewState.showCreateTaskTooltip(R.string.todo_main_create_task_tooltip.forkString())
            }
        }
        AnalyticsManager.trackEvent(AnalyticsEvent.TodoOpened)
    }

    /**
     * After a configuration change the recreated view gets the folders again. A detach and
     * reattach without a configuration change skips this, but recommended folders are refetched on
     * every attach.
     */
    override fun attachView(view: ToDoRootView?) {
        super.attachView(view)
        if (wasDetached && isConfigurationChanged) {
            wasDetached = false
            isConfigurationChanged = false
            viewState.updateFolders(folders = folders)
        }
        fetchRecommendedFolders()
    }

    override fun detachView(view: ToDoRootView?) {
        super.detachView(view)
        wasDetached = true
    }

    /**
     * Only sets a flag that attachView consumes once the view comes back.
     */
    fun onConfigurationChanged() {
        isConfigurationChanged = true
    }

    /**
     * A successful result is not stored here; the tab list changes through subscribeToFolders.
     * Success only replays the stored deep link, and an error renders a state node in the task
     * list.
     */
    private fun fetchFolders() {
        toDoInteractor.getFolders()
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle { result ->
                when (result) {
                    is Result.Success -> {
                        handleDeepLinkParams(deepLinkParams)
                    }
                    is Result.Error -> {
                        displayErrorNodes(result.error)
                    }
                    is Result.Loading -> Unit
                }
            }
            .autoDispose()
    }

    /**
     * Errors and Loading results are ignored, so the previous recommendations stay until a later
     * success.
     */
    internal fun fetchRecommendedFolders() {
        toDoInteractor.getRecommendedFolders()
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle { result ->
                if (result is Result.Success) {
                    recommendedFolders.clear()
                    recommendedFolders.addAll(result.data)
                }
            }
            .autoDispose()
    }

    /**
     * Empty emissions and errors are ignored, so this path never empties the tabs. The view is
     * refreshed only on a real change: with the same size the lists are compared pair by pair, and
     * any size difference counts as changed. For example, three folders equal to the current three
     * trigger no tab update.
     */
    private fun subscribeToFolders() {
        toDoInteractor.subscribeOnFolders()
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle { result ->
                if (result is Result.Success && result.data.isNotEmpty()) {
                    val foldersChanged =
                        if (result.data.size == folders.size) {
                            result.data.zip(folders).any { it.first != it.second }
                        } else {
                            true
                        }

                    val toDoLogger = ToDoHelper.toDoLogger
                    if (StorageGateway.isLogsEnabled) {
                        toDoLogger.timber.d("${toDoLogger.tagPrefix} subscribeToFolders() | " +
                            "foldersChanged: $foldersChanged, " +
                            "result.data: ${result.data}, " +
                            "currentTabPosition: $currentTabPosition")
                    }
                    // Replaced even when nothing changed, so later lookups use the newest folder
                    // objects.
                    folders = result.data.toMutableList()
                    if (foldersChanged) {
                        viewState.updateFolders(folders = folders)
                        // Copied into a local so the var can be smart-cast to a folder link.
                        val params = deepLinkParams
                        // Retries a folder link that arrived before its folder was among the tabs.
                        if (!deepLinkParamsHandled && params is DeepLinkParams.ToDoParams.Folder) {
                            handelDeepLinkForFolder(params)
                        }
                    }
                }
            }
            .autoDispose()
    }

    /**
     * Refetches folders, which also replays the stored deep link, and asks the folder screens to
     * refresh.
     */
    fun onAuthSuccess() {
        fetchFolders()
        rxEventBus.publish(DomainRxEvents.ToDoFoldersNeedUIUpdate())
    }

    fun setupNavigationRouter() {
        viewState.onSetupNavigationRouter(isFoldersReorderModeEnabled = isFoldersReorderModeEnabled)
    }

    /**
     * Positions at or past the end fall back to the first tab; for example, with 2 folders,
     * position 5 selects 0. Negative positions are passed through unchanged.
     */
    fun selectTab(position: Int) {
        val fixedPosition = if (position >= folders.size) 0 else position

        val toDoLogger = ToDoHelper.toDoLogger
        if (StorageGateway.isLogsEnabled) {
            toDoLogger.timber.d("${toDoLogger.tagPrefix} selectTab() | position: $position, fixedPosition: $fixedPosition" +
                "folders[fixedPosition]: ${folders[fixedPosition]}")
        }

        currentTabPosition = fixedPosition
        viewState.onTabSelected(position = fixedPosition)
    }

    /**
     * The flag must be set before reload fires, because observeTriggers reads isLoadMoreSubject
     * synchronously when reload emits.
     */
    fun loadTasks(isLoadMore: Boolean) {
        isLoadMoreSubject.onNext(isLoadMore)
        reload.onNext(true)
    }

    /**
     * The reset marks the load as load-more, so observeTriggers keeps nextPage at FIRST_PAGE. A
     * request follows only while search is visible with a non-empty query.
     */
    fun refreshData() {
        resetTasksAndPaging()
        reload.onNext(true)
    }

    /**
     * Picking the current option again does nothing, except CUSTOM, which always (re)enters task
     * reorder. For example, going from another option to CUSTOM saves the option, tells folder
     * screens to refresh, and then enables reorder for the current tab's folder.
     */
    fun changeSortOption(toDoSortOption: ToDoSortOption) {
        val toDoLogger = ToDoHelper.toDoLogger
        if (StorageGateway.isLogsEnabled) {
            toDoLogger.timber.d("${toDoLogger.tagPrefix} changeSortOption() | toDoSortOption: $toDoSortOption")
        }
        if (toDoPreferenceHelper.selectedSortOption != toDoSortOption ||
            toDoSortOption == ToDoSortOption.CUSTOM
        ) {
            if (toDoPreferenceHelper.selectedSortOption != toDoSortOption) {
                toDoPreferenceHelper.selectedSortOption = toDoSortOption
                viewState.updateSelectedSortOptionSubMenuItem(toDoPreferenceHelper.selectedSortOption)
                rxEventBus.publish(DomainRxEvents.ToDoFoldersNeedUIUpdate(null, true))
                AnalyticsManager.trackEvent(AnalyticsEvent.TodoOptionsSortBySelected(toDoSortOption))
            }

            if (toDoSortOption == ToDoSortOption.CUSTOM) {
                isReorderingTasksModeEnabled = true
                // The folder is captured here so that changeReorderMode later targets it even
                // after a tab switch.
                folderWhenReorderEnabled = folders[currentTabPosition]
                viewState.changeTasksReorderMode(enabled = true)
                rxEventBus.publish(
                    DomainRxEvents.ToDoReorderEnable(
                        folder = folderWhenReorderEnabled!!,
                    )
                )
            }
        }
    }

    /**
     * Flips the preference, updates the menu check and asks every folder screen to refresh. The
     * analytics event receives the previous value.
     */
    fun toggleHideCompletedTasks() {
        val newValue = !toDoPreferenceHelper.hideCompletedTasks
        toDoPreferenceHelper.hideCompletedTasks = newValue
        viewState.updateCompletedTasksSubMenuItem(toDoPreferenceHelper.hideCompletedTasks)
        rxEventBus.publish(DomainRxEvents.ToDoFoldersNeedUIUpdate())
        AnalyticsManager.trackEvent(AnalyticsEvent.TodoOptionsHideCompletedTasks(!newValue))
    }

    /**
     * The marker shows when any option is meaningfully set. Priority or repeat equal to NONE count
     * as unset, so options with only priority NONE show no marker, while a date alone shows it.
     */
    fun onUpdateCreateTaskOptions(options: CreateTaskOptions) {
        viewState.showToDoSchedulerOptionsMarker(
            options.date != null ||
                options.time != null ||
                options.reminder != null ||
                (options.priority != null && options.priority != ToDoPriority.NONE) ||
                (options.repeat != null && options.repeat != ToDoRepeat.NONE)
        )
        createTaskOptions = options
    }

    fun onToDoScheduledButtonClick() {
        viewState.openToDoScheduleOptions(createTaskOptions)
    }

    /**
     * Sends only when the tab index is valid and the message is non-blank after trimming; a null
     * message is skipped too. Any active task reorder is saved first with discard = false, so the
     * new task is not mixed into an unsaved drag.
     */
    fun onMessageSend(message: CharSequence?) {
        if (folders.size > currentTabPosition &&
            currentTabPosition >= 0 &&
            !message?.trim().isNullOrEmpty()
        ) {
            // Hides the send button while the request runs. The error path shows it again and the
            // success path keeps it hidden.
            viewState.showSendLoading(isLoading = true, isSendVisible = false)
            if (isReorderingTasksModeEnabled) {
                changeReorderMode(enabled = false, discard = false)
            }
            // An empty folder id is sent as null, the same as the id-less Today and Inbox tabs.
            toDoInteractor.createTask(
                name = message!!.trim().toString(),
                date = getDateForTask(),
                time = getTimeForTask(),
                folderId = folders[currentTabPosition].folderId?.takeIf { it.isNotEmpty() },
                reminder = createTaskOptions?.reminder,
                priority = createTaskOptions?.priority,
                repeat = createTaskOptions?.repeat
            )
                .observeOn(schedulersProvider.ui())
                .subscribeWithErrorHandle { result ->
                    when (result) {
                        is Result.Success -> {
                            val toDoLogger = ToDoHelper.toDoLogger
                            if (StorageGateway.isLogsEnabled) {
                                toDoLogger.timber.d("${toDoLogger.tagPrefix} onMessageSend() success | currentTabPosition: $currentTabPosition, " +
                                    "currentFolder: ${folders[currentTabPosition]}")
                            }

                            // only for folders that aren't the user's own
                            result.data.folder
                                ?.takeIf { !it.isOwn }
                                ?.let { ToDoHelper.getFolder(it.mapToId()!!) }

                            // Date and time are recomputed here, which still works because
                            // createTaskOptions is cleared only below. The folder is the tab
                            // selected when the result arrives.
                            AnalyticsManager.trackEvent(AnalyticsEvent.TodoTaskCreated(
                                source = AnalyticsEvent.TodoTaskCreated.Companion.TodoTaskCreatedSource.QUICK_INPUT,
                                isEditedAfterCreation = false,
                                hasDate = getDateForTask() != null,
                                hasTime = getTimeForTask() != null,
                                hasReminder = createTaskOptions?.reminder != null,
                                folder = folders[currentTabPosition],
                            ))

                            // Lets the matching folder screen insert the created task.
                            rxEventBus.publish(
                                DomainRxEvents.ToDoFolderNeedUpdate(
                                    folders[currentTabPosition],
                                    result.data,
                                )
                            )
                            // Options and the marker are reset only after success.
                            createTaskOptions = null
                            viewState.showToDoSchedulerOptionsMarker(show = false)
                            viewState.showSendLoading(isLoading = false, isSendVisible = false)
                            viewState.onMessageSendSuccess()
                        }
                        is Result.Error -> {
                            viewState.showSendLoading(isLoading = false, isSendVisible = true)
                            // The creation-limit status gets its own screen; any other error
                            // becomes a bulletin.
                            if (result.error.status == ToDoErrorStatus.TASK_CREATION_LIMIT_EXCEEDED) {
                                viewState.showTasksLimitsExceeded()
                            } else {
                                viewState.showErrorBulletin(result.error.getMessage(resourceManager))
                            }
                        }
                        is Result.Loading -> Unit
                    }
                }
                .autoDispose()
        }
    }

    /**
     * An explicit date wins. Otherwise only the Today tab dates the task to the current day; for
     * example, Inbox with no options gives null.
     */
    private fun getDateForTask(): LocalDate? {
        return createTaskOptions?.date
            ?: if (folders[currentTabPosition].smartFolder == SmartFolder.TODAY) {
                TimeController.localDateNow()
            } else {
                null
            }
    }

    private fun getTimeForTask(): LocalTime? {
        return createTaskOptions?.time
    }

    /**
     * Updates the list optimistically before the request. If the task is not in this list, folder
     * screens are told to redraw it instead. On success the search list is reloaded; on failure
     * the earlier node is restored.
     */
    fun saveEditedTask(editedTask: ToDoTask) {
        val index = tasks.indexOfFirst { it is ToDoItem.Data && it.id == editedTask.id }
        var previousTask: BaseNode? = null
        if (index >= 0) {
            previousTask = tasks[index]
            tasks[index] = editedTask.mapToUi(resourceManager)
            viewState.updateItem(index, editedTask.mapToUi(resourceManager))
        } else {
            notifyTaskUIToUpdate(editedTask)
        }
        toDoInteractor.updateTask(editedTask)
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle(viewState) { result ->
                when (result) {
                    is Result.Success -> {
                        viewState.hideTooltip()
                        viewState.showInfoBulletin(R.string.todo_update_task_success_message.forkString())
                        notifyTaskUIToUpdate(result.data)
                        notifyFolderTaskIfNeeded(result.data)
                        refreshData()
                    }
                    is Result.Error -> {
                        // Rollback goes to the task's current index, if it is still in the list.
                        val currentIndex = tasks.indexOfFirst { it is ToDoItem.Data && it.id == editedTask.id }
                        previousTask?.takeIf { currentIndex >= 0 }?.let {
                            tasks[currentIndex] = it
                            viewState.updateItem(currentIndex, it)
                        }
                        viewState.showErrorBulletin(result.error.getMessage(resourceManager))
                    }
                    is Result.Loading -> Unit
                }
            }
            .autoDispose()
    }

    /**
     * Finds the tab whose id matches the task's folder id, ignoring case. A task without a folder
     * matches nothing, so no removal event is published for it.
     */
    internal fun notifyRemoveTask(task: ToDoTask) {
        val folder = folders.firstOrNull {
            it.mapToId()?.equals(
                other = task.folder?.mapToId(),
                ignoreCase = true) == true
        }
        folder?.let {
            rxEventBus.publish(
                DomainRxEvents.ToDoRemoveTask(
                    task.folder ?: folder,
                    task,
                )
            )
        }
    }

    /**
     * Same case-insensitive folder lookup as notifyRemoveTask, but it publishes a folder update
     * carrying the task so that screen can reload or re-place it.
     */
    private fun notifyFolderTaskIfNeeded(task: ToDoTask) {
        val folder = folders.firstOrNull {
            it.mapToId()?.equals(
                other = task.folder?.mapToId(),
                ignoreCase = true) == true
        }
        val toDoLogger = ToDoHelper.toDoLogger
        if (StorageGateway.isLogsEnabled) {
            toDoLogger.timber.d("${toDoLogger.tagPrefix} notifyFolderTaskIfNeeded() | " +
                "task: $task, " +
                "folder: $folder")
        }
        folder?.let {
            rxEventBus.publish(
                DomainRxEvents.ToDoFolderNeedUpdate(
                    task.folder ?: folder,
                    task,
                )
            )
        }
    }

    /**
     * Same folder lookup, but the event only asks the folder screen to redraw the task, not to
     * reload.
     */
    private fun notifyTaskUIToUpdate(task: ToDoTask) {
        val folder = folders.firstOrNull {
            it.mapToId()?.equals(
                other = task.folder?.mapToId(),
                ignoreCase = true) == true
        }
        folder?.let {
            rxEventBus.publish(
                DomainRxEvents.ToDoTaskNeedUIUpdate(
                    task.folder ?: folder,
                    task,
                )
            )
        }
    }

    /**
     * Of all bus events, only ForceLogout is acted on, by sending the view to authorization.
     */
    private fun listenGlobalRxEvents() {
        rxEventBus.publisher
            .ofType(RxEvent::class.java)
            .observeOn(rxEventBus.schedulersProvider.ui())
            .subscribeWithErrorHandle { event ->
                when (event) {
                    is DomainRxEvents.ForceLogout -> {
                        val toDoLogger = ToDoHelper.toDoLogger
                        if (StorageGateway.isLogsEnabled) {
                            toDoLogger.timber.d("${toDoLogger.tagPrefix} listenGlobalRxEvents() ForceLogout event")
                        }
                        viewState.doAuthorization()
                    }
                }
            }
            .autoDispose()
    }

    private fun subscribeToRxEvents() {
        rxEventBus.publisher
            .ofType(DomainRxEvents.ToDoEvent::class.java)
            .observeOn(rxEventBus.schedulersProvider.ui())
            .subscribeOn(schedulersProvider.io())
            .observeOn(schedulersProvider.ui())
            .subscribe { event ->
                when (event) {
                    is DomainRxEvents.ToDoReorderEnable -> {
                        // only events not bound to a folder come from the root menu
                        if (event.folder == null) {
                            // Enabling goes through changeSortOption so the CUSTOM option is saved
                            // as well. Disabling discards the unsaved order.
                            if (event.isEnabled) {
                                changeSortOption(ToDoSortOption.CUSTOM)
                            } else {
                                changeReorderMode(
                                    enabled = false,
                                    discard = true,
                                )
                            }
                        }
                    }
                    else -> Unit
                }
            }
            .autoDispose()
    }

    /**
     * A null argument leaves the stored link untouched. Otherwise the link is stored and marked
     * unhandled until its case completes. Task and reminder links count as handled after the fetch
     * either succeeds or fails. A folder link counts as handled only once its tab exists.
     */
    fun handleDeepLinkParams(deepLinkParams: DeepLinkParams.ToDoParams?) {
        deepLinkParams ?: return
        this.deepLinkParams = deepLinkParams
        deepLinkParamsHandled = false
        when (deepLinkParams) {
            is DeepLinkParams.ToDoParams.Root -> {
                deepLinkParamsHandled = true
            }
            is DeepLinkParams.ToDoParams.Task -> {
                toDoInteractor.getTask(deepLinkParams.id)
                    .observeOn(schedulersProvider.ui())
                    .withLoadingDialog(viewState)
                    .subscribeWithErrorHandle(viewState) { result ->
                        deepLinkParamsHandled = true
                        when (result) {
                            is Result.Success -> {
                                moveToFolderTaskIfNeeded(result)
                                onOpenTaskAction(task = result.data)
                            }
                            is Result.Error -> {
                                viewState.showErrorBulletin(result.error.getMessage(resourceManager))
                            }
                            is Result.Loading -> Unit
                        }
                    }
                    .autoDispose()
            }
            is DeepLinkParams.ToDoParams.Reminder -> {
                toDoInteractor.getTask(deepLinkParams.id)
                    .observeOn(schedulersProvider.ui())
                    .withLoadingDialog(viewState)
                    .subscribeWithErrorHandle(viewState) { result ->
                        deepLinkParamsHandled = true
                        when (result) {
                            is Result.Success -> {
                                moveToFolderTaskIfNeeded(result)
                                onOpenReminderAction(task = result.data)
                            }
                            is Result.Error -> {
                                viewState.showErrorBulletin(result.error.getMessage(resourceManager))
                            }
                            is Result.Loading -> Unit
                        }
                    }
                    .autoDispose()
            }
            is DeepLinkParams.ToDoParams.Folder -> {
                handelDeepLinkForFolder(deepLinkParams)
            }
            is DeepLinkParams.ToDoParams.FoldersSettings -> {
                onOpenFolderSettingsAction(TodoFoldersOpenedSource.DEEP_LINK)
                deepLinkParamsHandled = true
            }
        }
    }

    /**
     * Matches the folder id ignoring case. When no tab matches, deepLinkParamsHandled stays false
     * so subscribeToFolders can retry after the folders change. A joined folder also gets a
     * confirmation bulletin naming it.
     */
    private fun handelDeepLinkForFolder(params: DeepLinkParams.ToDoParams.Folder) {
        val folderIndex =
            folders.indexOfFirst { it.mapToId().equals(params.id, ignoreCase = true) }
        if (folderIndex >= 0) {
            selectTab(position = folderIndex)
            deepLinkParamsHandled = true
            if (params.isJoined) {
                viewState.hideTooltip()
                viewState.showInfoBulletin(
                    resourceManager.getString(
                        R.string.todo_folder_joined_successfully,
                        folders[folderIndex].name
                    )
                )
            }
        }
    }

    /**
     * Switches to the task's folder tab when that folder is among the tabs. Unlike the other
     * lookups, this one compares ids with case. Tasks without a folder or folder id leave the tab
     * unchanged.
     */
    private fun moveToFolderTaskIfNeeded(result: Result.Success<ToDoTask>) {
        val taskFolder = result.data.folder ?: return
        val taskFolderId = taskFolder.mapToId() ?: return
        val folderIndex = folders.indexOfFirst { it.mapToId() == taskFolderId }
        if (folderIndex >= 0) {
            selectTab(position = folderIndex)
        }
    }

    /**
     * Builds the reminder dialog from the task. The folder row falls back to the Inbox display
     * name when the task has no folder or an empty name, priority falls back to the none label,
     * and the main button offers the opposite of the current completion state.
     */
    private fun onOpenReminderAction(task: ToDoTask) {
        AnalyticsManager.trackEvent(AnalyticsEvent.TodoReminderAlertOpened)
        viewState.openReminder(
            model = ItemsDetailsDialogModel(
                icon = R.drawable.fork_ic_reminder_large,
                title = task.name,
                description = task.description ?: "",
                items = listOf(
                    DetailsIconItem(
                        title = R.string.todo_folder.forkString(),
                        value = (task.folder?.displayName(resourceManager) ?: "").ifEmpty {
                            ToDoFolder(
                                smartFolder = SmartFolder.INBOX,
                                name = "INBOX"
                            ).displayName(resourceManager)
                        },
                        iconResId = R.drawable.msg_folders,
                        withDivider = true
                    ),
                    DetailsIconItem(
                        title = R.string.todo_task_date.forkString(),
                        value = toDoTaskDateFormatter.format(task.date),
                        iconResId = R.drawable.fork_ic_calendar,
                        withDivider = true
                    ),
                    DetailsIconItem(
                        title = R.string.todo_task_time.forkString(),
                        value = toDoTaskTimeFormatter.format(task.time),
                        iconResId = R.drawable.fork_ic_time_28,
                        withDivider = true
                    ),
                    DetailsIconItem(
                        title = R.string.schedule_todo_option_priority.forkString(),
                        value = task.priority.mapToName(true)
                            ?: R.string.todo_priority_none.forkString(),
                        iconResId = R.drawable.fork_ic_flag_25,
                        withDivider = false
                    )
                ),
                buttonText = if (task.status.isCompleted()) {
                    R.string.todo_task_mark_uncompleted.forkString()
                } else {
                    R.string.todo_task_mark_completed.forkString()
                },
                negativeButtonText = R.string.todo_reminder_view_task_button.forkString(),
                // opened from the reminder's notification: it can be closed without either action
                isCloseIconVisible = true
            ),
            task = task
        )
    }

    /**
     * combineLatest emits whenever the query, the load flag or the visibility changes. After the
     * debounce only the newest tuple passes, and only if load and visibility are true and the
     * current query is non-empty. For example, onSearch emits reload false, the query and reload
     * true within milliseconds, which yields one request 500 ms later.
     */
    private fun observeSearchQuery() {
        Observable.combineLatest(
            searchQuery.distinctUntilChanged(),
            loadDataSubject,
            searchVisibilitySubject
        ) { query, load, searchVisibility ->
            Triple(query, load, searchVisibility)
        }
            .debounce(SEARCH_REQUEST_DELAY, TimeUnit.MILLISECONDS, schedulersProvider.computation())
            .filter { it.second && it.third && !searchQuery.value.isNullOrEmpty() }
            .observeOn(schedulersProvider.ui())
            .doOnNext {
                // Skeletons appear only for a first page; load-more keeps the rows already shown.
                if (nextPage == FIRST_PAGE && searchQuery.value.orEmpty().isNotEmpty()) {
                    viewState.renderItems(loadingTasks)
                    viewState.onLoadMoreComplete()
                }
            }
            .observeOn(schedulersProvider.io())
            .switchMap {
                if (searchQuery.value!!.length >= 1) {
                    toDoInteractor.searchTasks(
                        searchQuery.value!!,
                        nextPage,
                        TASKS_PAGE_SIZE
                    )
                } else {
                    Observable.just(Result.success(ToDoTasks(emptyList(), 0, 0, 0, 0)))
                }
            }
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle { result ->
                if (nextPage == FIRST_PAGE) {
                    AnalyticsManager.trackEvent(AnalyticsEvent.TodoSearchQueried)
                }
                // The empty-view text is set before processing so that an empty result shows the
                // right message.
                if (searchQuery.value!!.isEmpty()) {
                    viewState.setEmptyViewText(resourceManager.getString(R.string.todo_main_search_empty_subtitle_result))
                } else {
                    viewState.setEmptyViewText(
                        resourceManager.getString(
                            R.string.todo_main_search_empty_subtitle_no_result,
                            searchQuery.value!!
                        )
                    )
                }
                processTasksResult(result, isLoadMoreSubject.value == true)
            }
            .autoDispose()
    }

    /**
     * Routes a search result to the success or error handler; Loading is ignored.
     */
    private fun processTasksResult(result: Result<ToDoTasks>, isLoadMore: Boolean) {
        when (result) {
            is Result.Success -> {
                onTasksLoadingSuccess(
                    todoTasks = result.data,
                    isLoadMore = isLoadMore
                )
            }
            is Result.Error -> {
                onTasksLoadingError(error = result.error, isLoadMore = isLoadMore)
            }
            is Result.Loading -> Unit
        }
    }

    /**
     * Moves paging forward from the returned page. For example, page 1 of 3 sets nextPage to 2 and
     * re-enables load more, while page 3 of 3 sets nextPage to 4, which is past 3, so load more
     * stops. With totalPages 0 the result is never appended; an empty list renders the empty
     * state.
     */
    private fun onTasksLoadingSuccess(todoTasks: ToDoTasks, isLoadMore: Boolean) {
        val newTasks = todoTasks.mapToUi(resourceManager)
        nextPage = todoTasks.page + 1
        totalPages = todoTasks.totalPages
        if (isLoadMore && totalPages != 0) {
            onLoadMoreTasks(newTasks = newTasks)
        } else {
            if (newTasks.isEmpty()) {
                renderEmptyState()
                viewState.onLoadMoreComplete()
            } else {
                tasks.addAll(newTasks)
                viewState.renderItems(getNodesWithTasks())
            }
        }
        if (nextPage > totalPages) {
            viewState.onLoadMoreComplete()
        } else {
            viewState.resetLoadMore()
        }
    }

    /**
     * Appends the page and hands the whole list to the view.
     */
    private fun onLoadMoreTasks(newTasks: List<BaseNode>) {
        tasks.addAll(newTasks)
        viewState.onLoadMoreItems(getNodesWithTasks())
    }

    /**
     * A failed load-more keeps the rows already shown and only shows a bulletin, adding the error
     * node when nothing is listed. A failed first load always renders the error node.
     */
    private fun onTasksLoadingError(error: ErrorModel, isLoadMore: Boolean) {
        if (isLoadMore) {
            viewState.onLoadMoreError()
            viewState.showErrorBulletin(message = error.getMessage(resourceManager))
            if (tasks.isEmpty()) {
                displayErrorNodes(error = error)
            }
        } else {
            displayErrorNodes(error = error)
        }
    }

    /**
     * A no-connection error maps to the offline state and every other error to the unexpected
     * state. The node is placed after any tasks already listed.
     */
    private fun displayErrorNodes(error: ErrorModel) {
        val globalState =
            if (error.isNoConnectionStatus) GlobalState.NoInternet else GlobalState.Unexpected
        val stateItem = GlobalStateItem(state = globalState)
        viewState.renderItems(getNodesWithTasks(nodes = listOf(stateItem)))
    }

    /**
     * Returns a new list of the tasks followed by the extra nodes, or an empty list when both are
     * empty, so the view never holds a reference to tasks itself.
     */
    private fun getNodesWithTasks(nodes: List<BaseNode> = emptyList()): MutableList<BaseNode> {
        return mutableListOf<BaseNode>().apply {
            if (tasks.isEmpty() && nodes.isEmpty()) {
                return this
            }

            addAll(tasks)
            addAll(nodes)
        }
    }

    /**
     * A load that is not load-more sets nextPage to totalPages; after a reset both are FIRST_PAGE,
     * so page 1 is requested. A load-more keeps nextPage as the success handler left it.
     */
    private fun observeTriggers() {
        reload.subscribe { load ->
            if (isLoadMoreSubject.value != true) {
                nextPage = totalPages
            }
            loadDataSubject.onNext(load)
        }.autoDispose()
    }

    /**
     * newOrder lists old tab indices in their new order. For example, folders A, B, C with [2, 0,
     * 1] give the ids of C, A, B. Folders without an id are dropped, and the ids are only applied
     * when reorder mode ends.
     */
    fun onTabsReordered(newOrder: List<Int>) {
        newOrderFoldersIds = newOrder.mapNotNull { folders[it].mapToId() }
    }

    /**
     * Sets the load-more flag so the next reload does not overwrite nextPage in observeTriggers.
     */
    private fun resetTasksAndPaging() {
        tasks.clear()
        nextPage = FIRST_PAGE
        totalPages = FIRST_PAGE
        isLoadMoreSubject.onNext(true)
    }

    /**
     * Sends the order only when it exists and differs from the current ids. On success the folders
     * are refetched and arrive through subscribeToFolders. On failure the tabs are redrawn from
     * the unchanged folders, undoing the drag on screen.
     */
    private fun reorderFolders() {
        val currentOrder = folders.mapToIds()

        if (newOrderFoldersIds.isNotEmpty() && newOrderFoldersIds != currentOrder) {
            toDoInteractor.reorderFolders(newOrderFoldersIds)
                .flatMap { result ->
                    when (result) {
                        is Result.Success -> toDoInteractor.getFolders()
                        is Result.Error -> Observable.just(Result.error(result.error))
                        else -> Observable.empty()
                    }
                }
                .observeOn(schedulersProvider.ui())
                .subscribeWithErrorHandle(viewState) { result ->
                    if (result is Result.Error) {
                        viewState.showErrorBulletin(result.error.getMessage(resourceManager))
                        viewState.updateFolders(folders = folders)
                    }
                }
                .autoDispose()
        }
    }

    /**
     * Placeholder nodes shown as a skeleton while the first page loads.
     */
    private fun createLoadingTasks(): List<BaseNode> {
        return ArrayList<BaseNode>().addRepeatingItems(TASKS_SKELETON_SIZE) { ToDoItem.Placeholder }
    }

    /**
     * Starts search with an empty list, the default hint text and load more stopped. No request
     * runs until a non-empty query arrives.
     */
    fun onSearchExpand() {
        resetTasksAndPaging()
        searchVisibilitySubject.onNext(true)
        viewState.hideBulletin(isResetDelayedAction = false)
        viewState.hideTooltip()
        viewState.setSearchVisibility(true)
        renderEmptyState()
        viewState.onLoadMoreComplete()
        viewState.setEmptyViewText(R.string.todo_main_search_empty_subtitle_result.forkString())
        AnalyticsManager.trackEvent(AnalyticsEvent.TodoSearchOpened)
    }

    /**
     * Visibility is turned off before the query is reset, so the combined emissions are blocked by
     * the filter. The list is cleared here without a render.
     */
    fun onSearchCollapse() {
        searchVisibilitySubject.onNext(false)
        viewState.setSearchVisibility(false)
        tasks.clear()
        searchQuery.onNext("")
    }

    /**
     * Emits reload false, the trimmed query and then reload true. The false value keeps the
     * pipeline from firing on the new query with a stale load flag, and the debounce merges all
     * three into one request. An empty query shows the empty state at once and sends nothing.
     */
    fun onSearch(newSearchText: String) {
        viewState.resetLoadMore()
        resetTasksAndPaging()
        reload.onNext(false)
        searchQuery.onNext(newSearchText.trim())
        if (newSearchText.trim().isEmpty()) {
            renderEmptyState()
            viewState.onLoadMoreComplete()
            viewState.setEmptyViewText(resourceManager.getString(R.string.todo_main_search_empty_subtitle_result))
        }

        reload.onNext(true)
    }

    /**
     * Renders an empty list, which lets the view show its empty text.
     */
    private fun renderEmptyState() {
        viewState.renderItems(mutableListOf())
    }

    /**
     * Non-premium users get the limits screen instead of the share dialog.
     */
    fun onShareAction(folder: ToDoFolder) {
        if (!ForkPremiumHelper.isPremium()) {
            viewState.showToDoLimitsExceeded()
            return
        }

        viewState.showShareFolderDialog(folder)
    }

    /**
     * The Inbox cannot be removed. Other folders first go through a confirmation, and deleteFolder
     * performs the actual removal.
     */
    fun onRemoveFolderAction(folder: ToDoFolder, source: TodoFolderDeletedSource) {
        if (folder.smartFolder == SmartFolder.INBOX) return
        viewState.showConfirmationRemoveFolder(folder, source)
    }

    /**
     * Removes the row at once and remembers its index for undo; the server delete happens in
     * deleteTask. A task that is not in the list gives index -1, which removeItem ignores.
     */
    fun onDeleteTaskAction(task: ToDoTask) {
        val index = tasks.indexOfFirst { it is ToDoItem.Data && it.id == task.id }
        removeItem(index)
        viewState.showUndoBulletinForDeletingTask(
            text = R.string.todo_task_deleted_toast.forkString(),
            task = task
        )
        currentToDoTaskAction = ToDoTaskAction.Delete(task, index)
    }

    /**
     * Reinserts at the remembered index. When that makes the list size 1, the list was rendered
     * empty before, so the whole list is rendered instead of inserting one row.
     */
    fun undoDeleteTask(task: ToDoTask) {
        (currentToDoTaskAction as? ToDoTaskAction.Delete)?.let {
            if (it.index != -1) {
                tasks.add(it.index, task.mapToUi(resourceManager))
                if (tasks.size == 1) {
                    viewState.renderItems(getNodesWithTasks())
                } else {
                    viewState.addItem(it.index, tasks[it.index])
                }
            }
        }

        resetCurrentAction(task)
    }

    /**
     * Clears a pending action for the same task, then toggles the status locally. Completing a
     * task shows an undoable bulletin and leaves the server call pending, while reopening a task
     * is sent at once. position stays -1 when the task is not in the list.
     */
    fun onChangeStatusTaskAction(task: ToDoTask) {
        resetCurrentAction(task)
        val listItem = task.mapToUi(resourceManager).toggleStatus()
        val index = tasks.indexOfFirst { it is ToDoItem.Data && it.id == task.id }
        var position = -1
        if (index >= 0) {
            position = index
            tasks[position] = listItem
            viewState.updateItem(position, listItem)
        } else {
            notifyTaskUIToUpdate(listItem.task)
        }

        if (listItem.status.isCompleted()) {
            viewState.showTaskStatusChangedBulletin(
                text = R.string.todo_task_completed_toast.forkString(),
                task = listItem.task,
                index = position
            )
            currentToDoTaskAction = ToDoTaskAction.ChangeStatus(listItem.task)
        } else {
            changeTaskStatus(listItem.task)
        }
    }

    fun changeTaskStatus(task: ToDoTask) {
        val index = tasks.indexOfFirst { it is ToDoItem.Data && it.id == task.id }
        resetCurrentAction(task)
        when (task.status) {
            ToDoTaskStatus.DONE -> {
                toDoInteractor.checkTasks(listOf(task.id))
            }
            ToDoTaskStatus.IN_PROGRESS -> {
                toDoInteractor.uncheckTasks(listOf(task.id))
            }
        }
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle(viewState) { result ->
                when (result) {
                    is Result.Success -> {
                        notifyFolderTaskIfNeeded(task)
                    }
                    is Result.Error -> {
                        viewState.showErrorBulletin(result.error.getMessage(resourceManager))
                        undoTaskStatusChanging(task, index = index)
                        notifyTaskUIToUpdate(task.toggleStatus())
                    }
                    is Result.Loading -> Unit
                }
            }
            .autoDispose(ToDoHelper.subscriptions)
    }

    /**
     * In task reorder mode it toggles the view and notifies the captured folder. On exit, discard
     * makes that folder reload with no task, and otherwise its custom order is saved. In folder
     * reorder mode, discard redraws the tabs only if the drag changed the order, and otherwise the
     * new order is sent.
     */
    fun changeReorderMode(enabled: Boolean, discard: Boolean) {
        val toDoLogger = ToDoHelper.toDoLogger
        if (StorageGateway.isLogsEnabled) {
            toDoLogger.timber.d("${toDoLogger.tagPrefix} changeReorderMode() | " +
                "enabled: $enabled, " +
                "discard: $discard, " +
                "isReorderingTasksModeEnabled: $isReorderingTasksModeEnabled, " +
                "folders[currentTabPosition]: ${folders[currentTabPosition]}, " +
                "folderWhenReorderEnabled: $folderWhenReorderEnabled")
        }
        if (isReorderingTasksModeEnabled) {
            viewState.changeTasksReorderMode(enabled)
            rxEventBus.publish(
                DomainRxEvents.ToDoReorderEnable(
                    folder = folderWhenReorderEnabled!!,
                )
            )
            isReorderingTasksModeEnabled = enabled

            if (!enabled) {
                if (discard) {
                    rxEventBus.publish(
                        DomainRxEvents.ToDoFolderNeedUpdate(
                            folderWhenReorderEnabled!!,
                            null,
                        )
                    )
                } else {
                    rxEventBus.publish(
                        DomainRxEvents.ToDoFolderUpdateCustomOrder(
                            folderWhenReorderEnabled!!,
                        )
                    )
                }
            }
        } else {
            isFoldersReorderModeEnabled = enabled
            viewState.changeReorderMode(enabled)
            if (!enabled) {
                if (discard) {
                    if (newOrderFoldersIds.isNotEmpty() && newOrderFoldersIds != folders.mapToIds()) {
                        viewState.updateFolders(folders = folders)
                    }
                } else {
                    reorderFolders()
                }
            }
        }
    }

    fun isFoldersReorderModeEnabled() = isFoldersReorderModeEnabled

    /**
     * Unwraps the list item and opens the same editor as the task overload.
     */
    fun onOpenTaskAction(item: ToDoItem.Data) {
        onOpenTaskAction(item.task)
    }

    fun onOpenTaskAction(task: ToDoTask) {
        //hide tooltip for edit task
        viewState.hideTooltip()
        viewState.openTaskEditor(task = task)
    }

    /**
     * Passes a copy of the recommendations together with the live folders list.
     */
    fun onOpenFolderSettingsAction(openSource: TodoFoldersOpenedSource) {
        viewState.hideTooltip()
        viewState.openFolderSettings(openSource, recommendedFolders.toList(), folders)
    }

    /**
     * Toggles the task back to its previous status. The row is updated only for a valid index, but
     * folder screens are always told to redraw it.
     */
    fun undoTaskStatusChanging(task: ToDoTask, index: Int) {
        resetCurrentAction(task)
        val taskUndoneAction = task.toggleStatus()
        if (index in 0 until tasks.size) {
            tasks[index] = taskUndoneAction.mapToUi(resourceManager)
            viewState.updateItem(index, tasks[index])
        }

        notifyTaskUIToUpdate(taskUndoneAction)
        AnalyticsManager.trackEvent(AnalyticsEvent.TodoTaskMarkedUndo)
    }

    /**
     * The undo index is read before resetCurrentAction clears the action. If the row is still
     * listed it is removed now; otherwise the stored index is used to put the task back if the
     * request fails.
     */
    fun deleteTask(task: ToDoTask) {
        val actionPosition =
            (currentToDoTaskAction as? ToDoTaskAction.Delete)?.index

        resetCurrentAction(task)

        var index = tasks.indexOfFirst { it is ToDoItem.Data && it.id == task.id }
        removeItem(index)

        if (index < 0 && actionPosition != null) {
            index = actionPosition
        }

        toDoInteractor.removeTasks(listOf(task.id))
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle(viewState) { result ->
                when (result) {
                    is Result.Success -> {
                        AnalyticsManager.trackEvent(AnalyticsEvent.TodoTaskDeleted(AnalyticsEvent.TodoTaskDeleted.Companion.TodoTaskDeletedSource.CONTEXT_MENU))

                        notifyRemoveTask(task)
                    }
                    is Result.Error -> {
                        viewState.showErrorBulletin(result.error.getMessage(resourceManager))
                        // put the task back where it was
                        if (index in 0..tasks.size) {
                            tasks.add(index, task.mapToUi(resourceManager))
                            viewState.addItem(index, tasks[index])
                        }
                    }
                    is Result.Loading -> Unit
                }
            }
            .autoDispose(ToDoHelper.subscriptions)
    }

    /**
     * Deletes through the shared helper observable. Success only tracks analytics and does not
     * change the local folders list here.
     */
    fun deleteFolder(folder: ToDoFolder, source: TodoFolderDeletedSource) {
        ToDoHelper.getRemoveFolderObservable(folder)
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle(viewState) { result ->
                when (result) {
                    is Result.Success -> {
                        AnalyticsManager.trackEvent(AnalyticsEvent.TodoFolderDeleted(folder, source))
                    }
                    is Result.Error -> {
                        viewState.showErrorBulletin(result.error.getMessage(resourceManager))
                    }
                    is Result.Loading -> Unit
                }
            }
            .autoDispose()
    }

    /**
     * Out-of-range indices such as -1 are ignored. Removing the last row switches to the empty
     * state.
     */
    private fun removeItem(index: Int) {
        if (index in 0 until tasks.size) {
            val node = tasks.removeAt(index)
            viewState.removeItem(index, node)
            if (tasks.isEmpty()) {
                renderEmptyState()
            }
        }
    }

    /**
     * Called at the start of most task actions. A null pending action returns at once; a cleared
     * action also hides its bulletin and resets its delayed action.
     */
    private fun resetCurrentAction(task: ToDoTask?) {
        val currentAction = currentToDoTaskAction ?: return
        // only the pending action of this task is reset, or any action when no task is given
        if (task != null && currentAction.task?.id != task.id) {
            return
        }
        viewState.hideBulletin(isResetDelayedAction = true)
        currentToDoTaskAction = null
    }

    /**
     * Two id-less smart folders shown as tabs until the server list arrives; their names are
     * capitalized on the first symbol only.
     */
    private fun buildInitialFolders(): List<ToDoFolder> {
        return listOf(
            ToDoFolder(
                folderId = null,
                smartFolder = SmartFolder.TODAY,
                name = "TODAY".capitalizeOnlyFirstSymbol()
            ),
            ToDoFolder(
                folderId = null,
                smartFolder = SmartFolder.INBOX,
                name = "INBOX".capitalizeOnlyFirstSymbol()
            ),
        )
    }

}
