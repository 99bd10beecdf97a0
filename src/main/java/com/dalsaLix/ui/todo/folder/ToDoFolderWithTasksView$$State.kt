package com.dalsaLix.ui.todo.folder

import com.chad.library.adapter.base.entity.node.BaseNode
import com.dalsaLix.model.dialog.DialogModel
import com.dalsaLix.storage.domain.model.todo.ToDoTask
import io.reactivex.disposables.Disposable
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy

/**
 * The ToDoFolderWithTasksView commands that the presenter sends: each is kept by its strategy and replayed to a
 * view that attaches later (the form that Moxy's annotation processor writes).
 */
class `ToDoFolderWithTasksView$$State` : MvpViewState<ToDoFolderWithTasksView>(), ToDoFolderWithTasksView {

    /**
     * The command is queued before the view check, so a toast sent while the screen is detached is
     * shown once, when a view next attaches.
     */
    override fun showToast(text: String) {
        val command = ShowToastCommand(text)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showToast(text) }
        viewCommands.afterApply(command)
    }

    override fun showErrorBulletin(message: String) {
        val command = ShowErrorBulletinCommand(message)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showErrorBulletin(message) }
        viewCommands.afterApply(command)
    }

    /**
     * The Disposable rides inside the command, so while no view is attached the queue holds a
     * reference to it until a view takes the command.
     */
    override fun showLoadingDialog(show: Boolean, cancellable: Boolean, disposable: Disposable?) {
        val command = ShowLoadingDialogCommand(show, cancellable, disposable)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showLoadingDialog(show, cancellable, disposable) }
        viewCommands.afterApply(command)
    }

    /**
     * finishScreen is one-execution as well, so a finish sent with no view attached is still
     * applied to the next view that attaches.
     */
    override fun finishScreen() {
        val command = FinishScreenCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.finishScreen() }
        viewCommands.afterApply(command)
    }

    override fun showInfoBulletin(message: String) {
        val command = ShowInfoBulletinCommand(message)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showInfoBulletin(message) }
        viewCommands.afterApply(command)
    }

    /**
     * Reorder mode is not kept for replay. Once the one-execution command has run, a newly
     * attached view starts without reorder mode unless the presenter sends it again.
     */
    override fun changeReorderMode(enabled: Boolean) {
        val command = ChangeReorderModeCommand(enabled)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.changeReorderMode(enabled) }
        viewCommands.afterApply(command)
    }

    /**
     * Worked case: renderItems(A) is applied, then renderItems(B) is sent while detached.
     * AddToEndSingleStrategy drops A and appends B, so the attaching view draws only B.
     */
    override fun renderItems(items: List<BaseNode>) {
        val command = RenderItemsCommand(items)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.renderItems(items) }
        // For this strategy, afterApply leaves the command queued, so every later view also
        // receives the last list.
        viewCommands.afterApply(command)
    }

    /**
     * The index is not adjusted for queued renders. Take a queue of [render A, scroll] that then
     * gets render B: it becomes [scroll, render B], so the scroll replays before the new list is
     * drawn.
     */
    override fun scrollTo(index: Int) {
        val command = ScrollToCommand(index)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.scrollTo(index) }
        viewCommands.afterApply(command)
    }

    /**
     * updateItem, removeItem and addItem each carry both the position and the node and run once.
     * If queued while detached, they replay in call order against whatever list the view holds at
     * that moment.
     */
    override fun updateItem(position: Int, item: BaseNode) {
        val command = UpdateItemCommand(position, item)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.updateItem(position, item) }
        viewCommands.afterApply(command)
    }

    override fun removeItem(position: Int, item: BaseNode) {
        val command = RemoveItemCommand(position, item)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.removeItem(position, item) }
        viewCommands.afterApply(command)
    }

    override fun addItem(position: Int, item: BaseNode) {
        val command = AddItemCommand(position, item)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.addItem(position, item) }
        viewCommands.afterApply(command)
    }

    /**
     * The task is held by the command until a view applies it, so the editor opens once even when
     * the presenter sent the call while detached.
     */
    override fun openTaskEditor(task: ToDoTask) {
        val command = OpenTaskEditorCommand(task)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.openTaskEditor(task) }
        viewCommands.afterApply(command)
    }

    /**
     * showRefreshing(true) followed by showRefreshing(false) leaves only false in the queue, so a
     * re-created view does not show a refresh that was already turned off.
     */
    override fun showRefreshing(show: Boolean) {
        val command = ShowRefreshingCommand(show)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showRefreshing(show) }
        viewCommands.afterApply(command)
    }

    /**
     * The load-more signals are all one-execution. A view attached later receives only those sent
     * while no view was attached, never ones already delivered.
     */
    override fun onLoadMoreItems(items: List<BaseNode>) {
        val command = OnLoadMoreItemsCommand(items)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.onLoadMoreItems(items) }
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

    override fun resetLoadMore() {
        val command = ResetLoadMoreCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.resetLoadMore() }
        viewCommands.afterApply(command)
    }

    /**
     * The dialog model and the task travel in one command, so the confirmation that reaches the
     * view pairs them exactly as they were sent.
     */
    override fun showConfirmRemoveTask(model: DialogModel, task: ToDoTask) {
        val command = ShowConfirmRemoveTaskCommand(model, task)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showConfirmRemoveTask(model, task) }
        viewCommands.afterApply(command)
    }

    /**
     * text, task and index reach the view unchanged. The index is the one the presenter had when
     * it sent the call, not one recomputed at replay.
     */
    override fun showTaskStatusChangedBulletin(text: String, task: ToDoTask, index: Int) {
        val command = ShowTaskStatusChangedBulletinCommand(text, task, index)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showTaskStatusChangedBulletin(text, task, index) }
        viewCommands.afterApply(command)
    }

    override fun showUndoBulletinForDeletingTask(text: String, task: ToDoTask) {
        val command = ShowUndoBulletinForDeletingTaskCommand(text, task)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showUndoBulletinForDeletingTask(text, task) }
        viewCommands.afterApply(command)
    }

    /**
     * isResetDelayedAction is forwarded as is; this state only stores and passes it on.
     */
    override fun hideBulletin(isResetDelayedAction: Boolean) {
        val command = HideBulletinCommand(isResetDelayedAction)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.hideBulletin(isResetDelayedAction) }
        viewCommands.afterApply(command)
    }

    /**
     * Command classes are inner, so each holds a reference to this state. The string passed up is
     * the command's tag, and the class names the strategy that queues it.
     */
    inner class ShowToastCommand(val text: String) : ViewCommand<ToDoFolderWithTasksView>("showToast", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoFolderWithTasksView) = view.showToast(text)
    }

    inner class ShowErrorBulletinCommand(val message: String) : ViewCommand<ToDoFolderWithTasksView>("showErrorBulletin", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoFolderWithTasksView) = view.showErrorBulletin(message)
    }

    inner class ShowLoadingDialogCommand(val show: Boolean, val cancellable: Boolean, val disposable: Disposable?) : ViewCommand<ToDoFolderWithTasksView>("showLoadingDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoFolderWithTasksView) = view.showLoadingDialog(show, cancellable, disposable)
    }

    inner class FinishScreenCommand() : ViewCommand<ToDoFolderWithTasksView>("finishScreen", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoFolderWithTasksView) = view.finishScreen()
    }

    inner class ShowInfoBulletinCommand(val message: String) : ViewCommand<ToDoFolderWithTasksView>("showInfoBulletin", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoFolderWithTasksView) = view.showInfoBulletin(message)
    }

    inner class ChangeReorderModeCommand(val enabled: Boolean) : ViewCommand<ToDoFolderWithTasksView>("changeReorderMode", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoFolderWithTasksView) = view.changeReorderMode(enabled)
    }

    /**
     * This is one of only two AddToEndSingleStrategy commands, along with ShowRefreshingCommand.
     * The list reference is stored as given, so replay hands the view the same list object the
     * presenter passed.
     */
    inner class RenderItemsCommand(val items: List<BaseNode>) : ViewCommand<ToDoFolderWithTasksView>("renderItems", AddToEndSingleStrategy::class.java) {
        override fun apply(view: ToDoFolderWithTasksView) = view.renderItems(items)
    }

    inner class ScrollToCommand(val index: Int) : ViewCommand<ToDoFolderWithTasksView>("scrollTo", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoFolderWithTasksView) = view.scrollTo(index)
    }

    inner class UpdateItemCommand(val position: Int, val item: BaseNode) : ViewCommand<ToDoFolderWithTasksView>("updateItem", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoFolderWithTasksView) = view.updateItem(position, item)
    }

    inner class RemoveItemCommand(val position: Int, val item: BaseNode) : ViewCommand<ToDoFolderWithTasksView>("removeItem", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoFolderWithTasksView) = view.removeItem(position, item)
    }

    inner class AddItemCommand(val position: Int, val item: BaseNode) : ViewCommand<ToDoFolderWithTasksView>("addItem", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoFolderWithTasksView) = view.addItem(position, item)
    }

    inner class OpenTaskEditorCommand(val task: ToDoTask) : ViewCommand<ToDoFolderWithTasksView>("openTaskEditor", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoFolderWithTasksView) = view.openTaskEditor(task)
    }

    /**
     * Because this strategy keeps the command after it is applied, the latest refresh flag is
     * replayed to every view that attaches.
     */
    inner class ShowRefreshingCommand(val show: Boolean) : ViewCommand<ToDoFolderWithTasksView>("showRefreshing", AddToEndSingleStrategy::class.java) {
        override fun apply(view: ToDoFolderWithTasksView) = view.showRefreshing(show)
    }

    /**
     * apply forwards the stored items once, to whichever view the queue first delivers the command
     * to.
     */
    inner class OnLoadMoreItemsCommand(val items: List<BaseNode>) : ViewCommand<ToDoFolderWithTasksView>("onLoadMoreItems", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoFolderWithTasksView) = view.onLoadMoreItems(items)
    }

    inner class OnLoadMoreCompleteCommand() : ViewCommand<ToDoFolderWithTasksView>("onLoadMoreComplete", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoFolderWithTasksView) = view.onLoadMoreComplete()
    }

    inner class OnLoadMoreErrorCommand() : ViewCommand<ToDoFolderWithTasksView>("onLoadMoreError", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoFolderWithTasksView) = view.onLoadMoreError()
    }

    inner class ResetLoadMoreCommand() : ViewCommand<ToDoFolderWithTasksView>("resetLoadMore", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoFolderWithTasksView) = view.resetLoadMore()
    }

    inner class ShowConfirmRemoveTaskCommand(val model: DialogModel, val task: ToDoTask) : ViewCommand<ToDoFolderWithTasksView>("showConfirmRemoveTask", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoFolderWithTasksView) = view.showConfirmRemoveTask(model, task)
    }

    inner class ShowTaskStatusChangedBulletinCommand(val text: String, val task: ToDoTask, val index: Int) : ViewCommand<ToDoFolderWithTasksView>("showTaskStatusChangedBulletin", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoFolderWithTasksView) = view.showTaskStatusChangedBulletin(text, task, index)
    }

    inner class ShowUndoBulletinForDeletingTaskCommand(val text: String, val task: ToDoTask) : ViewCommand<ToDoFolderWithTasksView>("showUndoBulletinForDeletingTask", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoFolderWithTasksView) = view.showUndoBulletinForDeletingTask(text, task)
    }

    /**
     * The flag is stored in the command, so a hide sent while detached reaches the next view with
     * the same choice.
     */
    inner class HideBulletinCommand(val isResetDelayedAction: Boolean) : ViewCommand<ToDoFolderWithTasksView>("hideBulletin", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoFolderWithTasksView) = view.hideBulletin(isResetDelayedAction)
    }
}
