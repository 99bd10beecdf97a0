/*
 * Stands in for the to-do root screen on the presenter's side. Each method builds a command from
 * its arguments and queues it under its strategy. It then forwards the call to every attached view
 * and lets the strategy prune the queue. When no view is attached it returns early, so the command
 * waits for the next attach. Six commands describe current state (folders, items, search
 * visibility, empty text and the two submenu items); these are AddToEndSingle and are replayed to
 * each later view. Everything else runs once, including the incremental list edits.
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
import io.reactivex.disposables.Disposable
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy

/**
 * The ToDoRootView commands that the presenter sends: each is kept by its strategy and replayed to a
 * view that attaches later (the form that Moxy's annotation processor writes).
 */
class `ToDoRootView$$State` : MvpViewState<ToDoRootView>(), ToDoRootView {

    override fun showToast(text: String) {
        val command = ShowToastCommand(text)
        // beforeApply puts the command in the queue under its strategy before any view is checked,
        // so nothing sent while detached is lost.
        viewCommands.beforeApply(command)
        // With no view, afterApply is skipped and the command stays queued until a view attaches
        // and the queue is replayed.
        if (hasNotView()) return
        views.forEach { it.showToast(text) }
        // OneExecution removes the toast here, once it has reached the views, so a later attach
        // does not repeat it.
        viewCommands.afterApply(command)
    }

    override fun showErrorBulletin(message: String) {
        val command = ShowErrorBulletinCommand(message)
        // An error bulletin sent while detached is shown once on the next attach and then dropped
        // from the queue.
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showErrorBulletin(message) }
        viewCommands.afterApply(command)
    }

    override fun showLoadingDialog(show: Boolean, cancellable: Boolean, disposable: Disposable?) {
        val command = ShowLoadingDialogCommand(show, cancellable, disposable)
        // Show and hide of the loading dialog queue in order while detached and replay in that
        // order; the queued command holds the Disposable until then.
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showLoadingDialog(show, cancellable, disposable) }
        viewCommands.afterApply(command)
    }

    override fun finishScreen() {
        val command = FinishScreenCommand()
        // A finish sent while detached is delivered on the next attach.
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.finishScreen() }
        viewCommands.afterApply(command)
    }

    override fun showInfoBulletin(message: String) {
        val command = ShowInfoBulletinCommand(message)
        // Info bulletins follow the same one-shot rule.
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showInfoBulletin(message) }
        viewCommands.afterApply(command)
    }

    override fun onSetupNavigationRouter(isFoldersReorderModeEnabled: Boolean) {
        val command = OnSetupNavigationRouterCommand(isFoldersReorderModeEnabled)
        // One-shot: the reorder flag reaches the views once and is not replayed to a view that
        // attaches after it ran.
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.onSetupNavigationRouter(isFoldersReorderModeEnabled) }
        viewCommands.afterApply(command)
    }

    override fun updateFolders(folders: List<ToDoFolder>) {
        val command = UpdateFoldersCommand(folders)
        // Only the newest folder list stays queued. The command holds the same List object it was
        // given, so replay shows that object's contents at replay time.
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.updateFolders(folders) }
        viewCommands.afterApply(command)
    }

    override fun onTabSelected(position: Int) {
        val command = OnTabSelectedCommand(position)
        // A tab selection sent while detached is delivered once on attach and then dropped; a view
        // attaching later does not get it.
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.onTabSelected(position) }
        viewCommands.afterApply(command)
    }

    override fun openReminder(model: ItemsDetailsDialogModel, task: ToDoTask) {
        val command = OpenReminderCommand(model, task)
        // The model and the task are queued together, so a reminder raised while detached opens
        // once on the next attach.
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.openReminder(model, task) }
        viewCommands.afterApply(command)
    }

    override fun openTaskEditor(task: ToDoTask) {
        val command = OpenTaskEditorCommand(task)
        // One-shot, so a reattaching view does not reopen the editor for the same task.
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.openTaskEditor(task) }
        viewCommands.afterApply(command)
    }

    override fun showShareFolderDialog(folder: ToDoFolder) {
        val command = ShowShareFolderDialogCommand(folder)
        // The share prompt for a folder is queued once and not replayed after it has been shown.
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showShareFolderDialog(folder) }
        viewCommands.afterApply(command)
    }

    override fun showSendLoading(isLoading: Boolean, isSendVisible: Boolean) {
        val command = ShowSendLoadingCommand(isLoading, isSendVisible)
        // Not kept after it runs, so a view attaching later does not receive the send button's
        // last loading state.
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showSendLoading(isLoading, isSendVisible) }
        viewCommands.afterApply(command)
    }

    override fun onMessageSendSuccess() {
        val command = OnMessageSendSuccessCommand()
        // Delivered once; a send that succeeds while detached is reported on the next attach.
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.onMessageSendSuccess() }
        viewCommands.afterApply(command)
    }

    override fun renderItems(items: List<BaseNode>) {
        val command = RenderItemsCommand(items)
        // renderItems keeps only the newest full list, and that list is what a new view receives.
        // The OneExecution edits below (load more, add, update, remove) are dropped once they have
        // run, so a later attach sees only the last rendered list.
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.renderItems(items) }
        viewCommands.afterApply(command)
    }

    override fun setSearchVisibility(isVisible: Boolean) {
        val command = SetSearchVisibilityCommand(isVisible)
        // Kept under its tag, so a new view restores the last search visibility.
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.setSearchVisibility(isVisible) }
        viewCommands.afterApply(command)
    }

    override fun changeReorderMode(enabled: Boolean) {
        val command = ChangeReorderModeCommand(enabled)
        // Unlike search visibility, reorder mode is one-shot: a view attaching after this ran does
        // not get it replayed.
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.changeReorderMode(enabled) }
        viewCommands.afterApply(command)
    }

    override fun changeTasksReorderMode(enabled: Boolean) {
        val command = ChangeTasksReorderModeCommand(enabled)
        // Task reorder mode follows the same one-shot rule as folder reorder mode.
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.changeTasksReorderMode(enabled) }
        viewCommands.afterApply(command)
    }

    override fun showConfirmationRemoveFolder(folder: ToDoFolder, source: TodoFolderDeletedSource) {
        val command = ShowConfirmationRemoveFolderCommand(folder, source)
        // The deletion source is queued together with the folder, and both reach the view in the
        // same call.
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showConfirmationRemoveFolder(folder, source) }
        viewCommands.afterApply(command)
    }

    override fun setEmptyViewText(text: String) {
        val command = SetEmptyViewTextCommand(text)
        // The newest empty-list text is kept and replayed to each later view.
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.setEmptyViewText(text) }
        viewCommands.afterApply(command)
    }

    override fun showCreateTaskTooltip(message: String) {
        val command = ShowCreateTaskTooltipCommand(message)
        // Show and hide of the tooltip are both one-shot. Sent while detached, they replay in
        // order, so a show followed by a hide ends hidden.
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showCreateTaskTooltip(message) }
        viewCommands.afterApply(command)
    }

    override fun hideTooltip() {
        val command = HideTooltipCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.hideTooltip() }
        viewCommands.afterApply(command)
    }

    override fun openToDoScheduleOptions(createTaskOptions: CreateTaskOptions?) {
        val command = OpenToDoScheduleOptionsCommand(createTaskOptions)
        // createTaskOptions may be null and is passed through unchanged.
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.openToDoScheduleOptions(createTaskOptions) }
        viewCommands.afterApply(command)
    }

    override fun updateCompletedTasksSubMenuItem(hideCompletedTasks: Boolean) {
        val command = UpdateCompletedTasksSubMenuItemCommand(hideCompletedTasks)
        // The newest checked state of the completed-tasks item is kept for later views.
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.updateCompletedTasksSubMenuItem(hideCompletedTasks) }
        viewCommands.afterApply(command)
    }

    override fun updateSelectedSortOptionSubMenuItem(selectedSortOption: ToDoSortOption) {
        val command = UpdateSelectedSortOptionSubMenuItemCommand(selectedSortOption)
        // Likewise, the newest sort option is kept and replayed, replacing any earlier one under
        // the same tag.
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.updateSelectedSortOptionSubMenuItem(selectedSortOption) }
        viewCommands.afterApply(command)
    }

    override fun showToDoSchedulerOptionsMarker(show: Boolean) {
        val command = ShowToDoSchedulerOptionsMarkerCommand(show)
        // The marker is one-shot, unlike the submenu items, so it is not restored on a later
        // attach.
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showToDoSchedulerOptionsMarker(show) }
        viewCommands.afterApply(command)
    }

    override fun openFolderSettings(openSource: TodoFoldersOpenedSource, recommendedFolders: List<SmartFolder>, folders: List<ToDoFolder>) {
        val command = OpenFolderSettingsCommand(openSource, recommendedFolders, folders)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.openFolderSettings(openSource, recommendedFolders, folders) }
        viewCommands.afterApply(command)
    }

    override fun onLoadMoreItems(items: List<BaseNode>) {
        val command = OnLoadMoreItemsCommand(items)
        // A page sent while detached is applied once on attach, in queue order relative to the
        // other commands.
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.onLoadMoreItems(items) }
        viewCommands.afterApply(command)
    }

    override fun resetLoadMore() {
        val command = ResetLoadMoreCommand()
        // resetLoadMore, onLoadMoreComplete and onLoadMoreError are one-shot signals; queued while
        // detached, they replay in the order they were sent.
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.resetLoadMore() }
        viewCommands.afterApply(command)
    }

    override fun onLoadMoreComplete() {
        val command = OnLoadMoreCompleteCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.onLoadMoreComplete() }
        viewCommands.afterApply(command)
    }

    override fun onLoadMoreError() {
        val command = OnLoadMoreErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.onLoadMoreError() }
        viewCommands.afterApply(command)
    }

    override fun updateItem(position: Int, item: BaseNode) {
        val command = UpdateItemCommand(position, item)
        // Position-based edits replay in the order sent, so each position is applied to the list
        // as the earlier queued edits left it.
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.updateItem(position, item) }
        viewCommands.afterApply(command)
    }

    override fun removeItem(position: Int, item: BaseNode) {
        val command = RemoveItemCommand(position, item)
        // A removal carries both position and item; queued removals and insertions keep their
        // relative order on replay.
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.removeItem(position, item) }
        viewCommands.afterApply(command)
    }

    override fun addItem(position: Int, item: BaseNode) {
        val command = AddItemCommand(position, item)
        // An insertion sent while detached reaches the view only on attach, after whatever
        // commands were queued before it.
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.addItem(position, item) }
        viewCommands.afterApply(command)
    }

    override fun hideBulletin(isResetDelayedAction: Boolean) {
        val command = HideBulletinCommand(isResetDelayedAction)
        // isResetDelayedAction is passed through, and the call is delivered once.
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.hideBulletin(isResetDelayedAction) }
        viewCommands.afterApply(command)
    }

    override fun showTasksLimitsExceeded() {
        val command = ShowTasksLimitsExceededCommand()
        // The tasks and to-do limit prompts are distinct one-shot commands, so both can be queued
        // at once.
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showTasksLimitsExceeded() }
        viewCommands.afterApply(command)
    }

    override fun showToDoLimitsExceeded() {
        val command = ShowToDoLimitsExceededCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showToDoLimitsExceeded() }
        viewCommands.afterApply(command)
    }

    override fun showTaskStatusChangedBulletin(text: String, task: ToDoTask, index: Int) {
        val command = ShowTaskStatusChangedBulletinCommand(text, task, index)
        // Queues the text with the task and its index, so a bulletin raised while detached still
        // has them on attach.
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showTaskStatusChangedBulletin(text, task, index) }
        viewCommands.afterApply(command)
    }

    override fun showUndoBulletinForDeletingTask(text: String, task: ToDoTask) {
        val command = ShowUndoBulletinForDeletingTaskCommand(text, task)
        // The undo bulletin keeps the deleted task in the queued command until a view receives it.
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showUndoBulletinForDeletingTask(text, task) }
        viewCommands.afterApply(command)
    }

    override fun doAuthorization() {
        val command = DoAuthorizationCommand()
        // Delivered once; a later attach does not start authorization again.
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.doAuthorization() }
        viewCommands.afterApply(command)
    }

    /**
     * Each command's tag is the view method's name. apply repeats the call with the stored
     * arguments, which is how replay reaches a new view.
     */
    inner class ShowToastCommand(val text: String) : ViewCommand<ToDoRootView>("showToast", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoRootView) = view.showToast(text)
    }

    inner class ShowErrorBulletinCommand(val message: String) : ViewCommand<ToDoRootView>("showErrorBulletin", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoRootView) = view.showErrorBulletin(message)
    }

    /**
     * The Disposable is stored in the command, so a dialog command waiting in the queue keeps it
     * referenced.
     */
    inner class ShowLoadingDialogCommand(val show: Boolean, val cancellable: Boolean, val disposable: Disposable?) : ViewCommand<ToDoRootView>("showLoadingDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoRootView) = view.showLoadingDialog(show, cancellable, disposable)
    }

    inner class FinishScreenCommand() : ViewCommand<ToDoRootView>("finishScreen", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoRootView) = view.finishScreen()
    }

    inner class ShowInfoBulletinCommand(val message: String) : ViewCommand<ToDoRootView>("showInfoBulletin", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoRootView) = view.showInfoBulletin(message)
    }

    inner class OnSetupNavigationRouterCommand(val isFoldersReorderModeEnabled: Boolean) : ViewCommand<ToDoRootView>("onSetupNavigationRouter", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoRootView) = view.onSetupNavigationRouter(isFoldersReorderModeEnabled)
    }

    /**
     * The tag "updateFolders" is what AddToEndSingle matches, so a new list replaces the queued
     * one instead of queuing beside it.
     */
    inner class UpdateFoldersCommand(val folders: List<ToDoFolder>) : ViewCommand<ToDoRootView>("updateFolders", AddToEndSingleStrategy::class.java) {
        override fun apply(view: ToDoRootView) = view.updateFolders(folders)
    }

    inner class OnTabSelectedCommand(val position: Int) : ViewCommand<ToDoRootView>("onTabSelected", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoRootView) = view.onTabSelected(position)
    }

    inner class OpenReminderCommand(val model: ItemsDetailsDialogModel, val task: ToDoTask) : ViewCommand<ToDoRootView>("openReminder", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoRootView) = view.openReminder(model, task)
    }

    /**
     * Holds the task, so a queued editor request opens the same task on attach.
     */
    inner class OpenTaskEditorCommand(val task: ToDoTask) : ViewCommand<ToDoRootView>("openTaskEditor", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoRootView) = view.openTaskEditor(task)
    }

    inner class ShowShareFolderDialogCommand(val folder: ToDoFolder) : ViewCommand<ToDoRootView>("showShareFolderDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoRootView) = view.showShareFolderDialog(folder)
    }

    inner class ShowSendLoadingCommand(val isLoading: Boolean, val isSendVisible: Boolean) : ViewCommand<ToDoRootView>("showSendLoading", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoRootView) = view.showSendLoading(isLoading, isSendVisible)
    }

    inner class OnMessageSendSuccessCommand() : ViewCommand<ToDoRootView>("onMessageSendSuccess", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoRootView) = view.onMessageSendSuccess()
    }

    /**
     * Replayed on every attach until a newer renderItems replaces it.
     */
    inner class RenderItemsCommand(val items: List<BaseNode>) : ViewCommand<ToDoRootView>("renderItems", AddToEndSingleStrategy::class.java) {
        override fun apply(view: ToDoRootView) = view.renderItems(items)
    }

    /**
     * Tagged "setSearchVisibility"; a newer call replaces the queued one.
     */
    inner class SetSearchVisibilityCommand(val isVisible: Boolean) : ViewCommand<ToDoRootView>("setSearchVisibility", AddToEndSingleStrategy::class.java) {
        override fun apply(view: ToDoRootView) = view.setSearchVisibility(isVisible)
    }

    inner class ChangeReorderModeCommand(val enabled: Boolean) : ViewCommand<ToDoRootView>("changeReorderMode", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoRootView) = view.changeReorderMode(enabled)
    }

    inner class ChangeTasksReorderModeCommand(val enabled: Boolean) : ViewCommand<ToDoRootView>("changeTasksReorderMode", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoRootView) = view.changeTasksReorderMode(enabled)
    }

    inner class ShowConfirmationRemoveFolderCommand(val folder: ToDoFolder, val source: TodoFolderDeletedSource) : ViewCommand<ToDoRootView>("showConfirmationRemoveFolder", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoRootView) = view.showConfirmationRemoveFolder(folder, source)
    }

    /**
     * Likewise, only one empty-list text is queued at a time under its tag.
     */
    inner class SetEmptyViewTextCommand(val text: String) : ViewCommand<ToDoRootView>("setEmptyViewText", AddToEndSingleStrategy::class.java) {
        override fun apply(view: ToDoRootView) = view.setEmptyViewText(text)
    }

    inner class ShowCreateTaskTooltipCommand(val message: String) : ViewCommand<ToDoRootView>("showCreateTaskTooltip", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoRootView) = view.showCreateTaskTooltip(message)
    }

    inner class HideTooltipCommand() : ViewCommand<ToDoRootView>("hideTooltip", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoRootView) = view.hideTooltip()
    }

    /**
     * createTaskOptions is stored even when null, and replay passes null on unchanged.
     */
    inner class OpenToDoScheduleOptionsCommand(val createTaskOptions: CreateTaskOptions?) : ViewCommand<ToDoRootView>("openToDoScheduleOptions", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoRootView) = view.openToDoScheduleOptions(createTaskOptions)
    }

    /**
     * Tag and strategy together make this a last-value-wins entry that is replayed to each new
     * view.
     */
    inner class UpdateCompletedTasksSubMenuItemCommand(val hideCompletedTasks: Boolean) : ViewCommand<ToDoRootView>("updateCompletedTasksSubMenuItem", AddToEndSingleStrategy::class.java) {
        override fun apply(view: ToDoRootView) = view.updateCompletedTasksSubMenuItem(hideCompletedTasks)
    }

    inner class UpdateSelectedSortOptionSubMenuItemCommand(val selectedSortOption: ToDoSortOption) : ViewCommand<ToDoRootView>("updateSelectedSortOptionSubMenuItem", AddToEndSingleStrategy::class.java) {
        override fun apply(view: ToDoRootView) = view.updateSelectedSortOptionSubMenuItem(selectedSortOption)
    }

    inner class ShowToDoSchedulerOptionsMarkerCommand(val show: Boolean) : ViewCommand<ToDoRootView>("showToDoSchedulerOptionsMarker", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoRootView) = view.showToDoSchedulerOptionsMarker(show)
    }

    /**
     * Holds the two lists as given; nothing here copies them.
     */
    inner class OpenFolderSettingsCommand(val openSource: TodoFoldersOpenedSource, val recommendedFolders: List<SmartFolder>, val folders: List<ToDoFolder>) : ViewCommand<ToDoRootView>("openFolderSettings", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoRootView) = view.openFolderSettings(openSource, recommendedFolders, folders)
    }

    /**
     * Holds the page's items by reference until the view receives them.
     */
    inner class OnLoadMoreItemsCommand(val items: List<BaseNode>) : ViewCommand<ToDoRootView>("onLoadMoreItems", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoRootView) = view.onLoadMoreItems(items)
    }

    inner class ResetLoadMoreCommand() : ViewCommand<ToDoRootView>("resetLoadMore", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoRootView) = view.resetLoadMore()
    }

    inner class OnLoadMoreCompleteCommand() : ViewCommand<ToDoRootView>("onLoadMoreComplete", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoRootView) = view.onLoadMoreComplete()
    }

    inner class OnLoadMoreErrorCommand() : ViewCommand<ToDoRootView>("onLoadMoreError", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoRootView) = view.onLoadMoreError()
    }

    inner class UpdateItemCommand(val position: Int, val item: BaseNode) : ViewCommand<ToDoRootView>("updateItem", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoRootView) = view.updateItem(position, item)
    }

    inner class RemoveItemCommand(val position: Int, val item: BaseNode) : ViewCommand<ToDoRootView>("removeItem", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoRootView) = view.removeItem(position, item)
    }

    /**
     * apply is also what the queue calls on replay, with the position and item stored at send
     * time.
     */
    inner class AddItemCommand(val position: Int, val item: BaseNode) : ViewCommand<ToDoRootView>("addItem", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoRootView) = view.addItem(position, item)
    }

    /**
     * Replay passes the stored isResetDelayedAction flag unchanged.
     */
    inner class HideBulletinCommand(val isResetDelayedAction: Boolean) : ViewCommand<ToDoRootView>("hideBulletin", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoRootView) = view.hideBulletin(isResetDelayedAction)
    }

    inner class ShowTasksLimitsExceededCommand() : ViewCommand<ToDoRootView>("showTasksLimitsExceeded", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoRootView) = view.showTasksLimitsExceeded()
    }

    inner class ShowToDoLimitsExceededCommand() : ViewCommand<ToDoRootView>("showToDoLimitsExceeded", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoRootView) = view.showToDoLimitsExceeded()
    }

    inner class ShowTaskStatusChangedBulletinCommand(val text: String, val task: ToDoTask, val index: Int) : ViewCommand<ToDoRootView>("showTaskStatusChangedBulletin", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoRootView) = view.showTaskStatusChangedBulletin(text, task, index)
    }

    /**
     * Keeps the deleted task until apply passes it to the view.
     */
    inner class ShowUndoBulletinForDeletingTaskCommand(val text: String, val task: ToDoTask) : ViewCommand<ToDoRootView>("showUndoBulletinForDeletingTask", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoRootView) = view.showUndoBulletinForDeletingTask(text, task)
    }

    inner class DoAuthorizationCommand() : ViewCommand<ToDoRootView>("doAuthorization", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoRootView) = view.doAuthorization()
    }
}
