/*
 * Declares the commands that the to-do screen's presenter sends to its view through Moxy. The
 * annotation on each method picks how the generated view state keeps that command. AddToEndSingle
 * methods keep only the latest call of each method and replay it to every view that attaches, so
 * they carry lasting screen state: folders, the item list, search visibility, empty text and menu
 * items. OneExecution methods are held only until one attached view has received them. These cover
 * navigation, dialogs, bulletins, single-item edits and paging signals.
 */
package com.dalsaLix.ui.todo.root

import com.chad.library.adapter.base.entity.node.BaseNode
import com.dalsaLix.model.dialog.ItemsDetailsDialogModel
import com.dalsaLix.model.todo.CreateTaskOptions
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent.TodoFolderDeleted.Companion.TodoFolderDeletedSource
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent.TodoFoldersOpened.Companion.TodoFoldersOpenedSource
import com.dalsaLix.storage.domain.model.todo.SmartFolder
import com.dalsaLix.storage.domain.model.todo.ToDoFolder
import com.dalsaLix.storage.domain.model.todo.ToDoSortOption
import com.dalsaLix.storage.domain.model.todo.ToDoTask
import com.dalsaLix.ui.base.mvp.base.BaseView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution

/**
 * What the presenter asks of its screen.
 */
interface ToDoRootView : BaseView {

    @OneExecution
    fun onSetupNavigationRouter(isFoldersReorderModeEnabled: Boolean)

    /**
     * Each call replaces the whole folder list, and the newer command displaces the older one in
     * the replay queue. A recreated view therefore sees only the newest folders.
     */
    @AddToEndSingle
    fun updateFolders(folders: List<ToDoFolder>)

    @OneExecution
    fun onTabSelected(position: Int)

    @OneExecution
    fun openReminder(model: ItemsDetailsDialogModel, task: ToDoTask)

    @OneExecution
    fun openTaskEditor(task: ToDoTask)

    @OneExecution
    fun showShareFolderDialog(folder: ToDoFolder)

    @OneExecution
    fun showSendLoading(isLoading: Boolean, isSendVisible: Boolean)

    @OneExecution
    fun onMessageSendSuccess()

    /**
     * This is the only full-list command. The position-based item commands below work on the list
     * it sets up, and a view that attaches later gets back only the last full list.
     */
    @AddToEndSingle
    fun renderItems(items: List<BaseNode>)

    @AddToEndSingle
    fun setSearchVisibility(isVisible: Boolean)

    @OneExecution
    fun changeReorderMode(enabled: Boolean)

    @OneExecution
    fun changeTasksReorderMode(enabled: Boolean)

    @OneExecution
    fun showConfirmationRemoveFolder(folder: ToDoFolder, source: TodoFolderDeletedSource)

    @AddToEndSingle
    fun setEmptyViewText(text: String)

    @OneExecution
    fun showCreateTaskTooltip(message: String)

    @OneExecution
    fun hideTooltip()

    @OneExecution
    fun openToDoScheduleOptions(createTaskOptions: CreateTaskOptions?)

    @AddToEndSingle
    fun updateCompletedTasksSubMenuItem(hideCompletedTasks: Boolean)

    @AddToEndSingle
    fun updateSelectedSortOptionSubMenuItem(selectedSortOption: ToDoSortOption)

    @OneExecution
    fun showToDoSchedulerOptionsMarker(show: Boolean)

    @OneExecution
    fun openFolderSettings(openSource: TodoFoldersOpenedSource, recommendedFolders: List<SmartFolder>, folders: List<ToDoFolder>)

    @OneExecution
    fun onLoadMoreItems(items: List<BaseNode>)

    @OneExecution
    fun resetLoadMore()

    @OneExecution
    fun onLoadMoreComplete()

    @OneExecution
    fun onLoadMoreError()

    /**
     * The position indexes into the list the view shows when the command is applied. This edit and
     * its neighbours run once and are not kept afterwards, so only renderItems restores the list
     * on a new view.
     */
    @OneExecution
    fun updateItem(position: Int, item: BaseNode)

    @OneExecution
    fun removeItem(position: Int, item: BaseNode)

    @OneExecution
    fun addItem(position: Int, item: BaseNode)

    @OneExecution
    fun hideBulletin(isResetDelayedAction: Boolean)

    @OneExecution
    fun showTasksLimitsExceeded()

    @OneExecution
    fun showToDoLimitsExceeded()

    @OneExecution
    fun showTaskStatusChangedBulletin(text: String, task: ToDoTask, index: Int)

    @OneExecution
    fun showUndoBulletinForDeletingTask(text: String, task: ToDoTask)

    @OneExecution
    fun doAuthorization()
}
