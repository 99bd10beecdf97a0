/*
 * Stands in for the picker sheet on the presenter's side. Each view method wraps its arguments in
 * a command and lets the command queue apply the command's strategy. It then forwards the call to
 * each attached view, and finally lets the strategy prune the queue. Of the eight commands, only
 * updateList uses AddToEndSingle; the rest are OneExecution. The order of those three steps
 * matters, as the notes on showToast show.
 */
package com.dalsaLix.ui.todo.folder.picker

import com.dalsaLix.storage.domain.model.todo.ToDoFolder
import io.reactivex.disposables.Disposable
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy

/**
 * The ToDoFolderPickerView commands that the presenter sends: each is kept by its strategy and replayed to a
 * view that attaches later (the form that Moxy's annotation processor writes).
 */
class `ToDoFolderPickerView$$State` : MvpViewState<ToDoFolderPickerView>(), ToDoFolderPickerView {

    override fun showToast(text: String) {
        val command = ShowToastCommand(text)
        // beforeApply queues the command under its strategy: OneExecution appends it, and
        // AddToEndSingle first drops any queued command with the same tag.
        viewCommands.beforeApply(command)
        // With no view attached it returns before afterApply, so the command stays queued and is
        // replayed when a view attaches.
        if (hasNotView()) return
        views.forEach { it.showToast(text) }
        // afterApply lets the strategy prune: OneExecution removes the command now that it has
        // run, so a later attach does not show the toast again.
        viewCommands.afterApply(command)
    }

    override fun showErrorBulletin(message: String) {
        val command = ShowErrorBulletinCommand(message)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showErrorBulletin(message) }
        viewCommands.afterApply(command)
    }

    override fun showLoadingDialog(show: Boolean, cancellable: Boolean, disposable: Disposable?) {
        val command = ShowLoadingDialogCommand(show, cancellable, disposable)
        // A show and a later hide sent while detached are both queued and replay in that order, so
        // the dialog ends hidden; the queued command keeps the Disposable referenced until then.
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showLoadingDialog(show, cancellable, disposable) }
        viewCommands.afterApply(command)
    }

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

    override fun updateList() {
        val command = UpdateListCommand()
        // AddToEndSingle keeps just the newest updateList and does not drop it after it runs, so
        // every view that attaches later redraws once.
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.updateList() }
        viewCommands.afterApply(command)
    }

    override fun chooseFolder(folder: ToDoFolder) {
        val command = ChooseFolderCommand(folder)
        // A pick made while no view is attached is delivered once on the next attach and then
        // removed.
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.chooseFolder(folder) }
        viewCommands.afterApply(command)
    }

    override fun showConfirmationDeleteFolder(folder: ToDoFolder) {
        val command = ShowConfirmationDeleteFolderCommand(folder)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showConfirmationDeleteFolder(folder) }
        viewCommands.afterApply(command)
    }

    inner class ShowToastCommand(val text: String) : ViewCommand<ToDoFolderPickerView>("showToast", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoFolderPickerView) = view.showToast(text)
    }

    inner class ShowErrorBulletinCommand(val message: String) : ViewCommand<ToDoFolderPickerView>("showErrorBulletin", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoFolderPickerView) = view.showErrorBulletin(message)
    }

    inner class ShowLoadingDialogCommand(val show: Boolean, val cancellable: Boolean, val disposable: Disposable?) : ViewCommand<ToDoFolderPickerView>("showLoadingDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoFolderPickerView) = view.showLoadingDialog(show, cancellable, disposable)
    }

    inner class FinishScreenCommand() : ViewCommand<ToDoFolderPickerView>("finishScreen", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoFolderPickerView) = view.finishScreen()
    }

    inner class ShowInfoBulletinCommand(val message: String) : ViewCommand<ToDoFolderPickerView>("showInfoBulletin", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoFolderPickerView) = view.showInfoBulletin(message)
    }

    /**
     * The tag "updateList" is what AddToEndSingle matches on, so one queued redraw replaces
     * another.
     */
    inner class UpdateListCommand() : ViewCommand<ToDoFolderPickerView>("updateList", AddToEndSingleStrategy::class.java) {
        override fun apply(view: ToDoFolderPickerView) = view.updateList()
    }

    inner class ChooseFolderCommand(val folder: ToDoFolder) : ViewCommand<ToDoFolderPickerView>("chooseFolder", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoFolderPickerView) = view.chooseFolder(folder)
    }

    inner class ShowConfirmationDeleteFolderCommand(val folder: ToDoFolder) : ViewCommand<ToDoFolderPickerView>("showConfirmationDeleteFolder", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoFolderPickerView) = view.showConfirmationDeleteFolder(folder)
    }
}
