/*
 * Stands in for the settings screen on the presenter's side. Each method wraps its arguments in a
 * command, queues it by its strategy, forwards it to the attached views and then lets the strategy
 * prune the queue. updateList and updateExitConfirmationRequired are AddToEndSingle and stay for
 * later attaches; the other seven are OneExecution.
 */
package com.dalsaLix.ui.todo.folder.settings

import io.reactivex.disposables.Disposable
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy

/**
 * The ToDoFoldersSettingsView commands that the presenter sends: each is kept by its strategy and replayed to a
 * view that attaches later (the form that Moxy's annotation processor writes).
 */
class `ToDoFoldersSettingsView$$State` : MvpViewState<ToDoFoldersSettingsView>(), ToDoFoldersSettingsView {

    override fun showToast(text: String) {
        val command = ShowToastCommand(text)
        // beforeApply runs the strategy on the queue first, so even a command sent with no view
        // attached is recorded.
        viewCommands.beforeApply(command)
        // Returning here skips afterApply, so a OneExecution command waits in the queue for the
        // next attach instead of being lost.
        if (hasNotView()) return
        views.forEach { it.showToast(text) }
        // afterApply is where OneExecution drops a command that has already reached a view.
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
        // Loading show and hide are both OneExecution, so while detached they queue in order and a
        // reattached screen replays them in sequence.
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showLoadingDialog(show, cancellable, disposable) }
        viewCommands.afterApply(command)
    }

    override fun finishScreen() {
        val command = FinishScreenCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        // A finish sent while the screen is detached is kept and runs on the next attach.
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
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        // Kept after it runs and replaced by the next updateList, so each new attach redraws the
        // list once.
        views.forEach { it.updateList() }
        viewCommands.afterApply(command)
    }

    override fun openCreateFolder() {
        val command = OpenCreateFolderCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        // Opening the editor is one-shot, so a reattach after it ran does not open it again.
        views.forEach { it.openCreateFolder() }
        viewCommands.afterApply(command)
    }

    override fun showLimitForFolders() {
        val command = ShowLimitForFoldersCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        // The limit prompt follows the same one-shot rule, so it is not shown twice after a
        // reattach.
        views.forEach { it.showLimitForFolders() }
        viewCommands.afterApply(command)
    }

    override fun updateExitConfirmationRequired(isRequired: Boolean) {
        val command = UpdateExitConfirmationRequiredCommand(isRequired)
        // Only the newest flag stays queued, so a re-created screen learns the current need for
        // exit confirmation rather than every toggle.
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.updateExitConfirmationRequired(isRequired) }
        viewCommands.afterApply(command)
    }

    inner class ShowToastCommand(val text: String) : ViewCommand<ToDoFoldersSettingsView>("showToast", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoFoldersSettingsView) = view.showToast(text)
    }

    inner class ShowErrorBulletinCommand(val message: String) : ViewCommand<ToDoFoldersSettingsView>("showErrorBulletin", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoFoldersSettingsView) = view.showErrorBulletin(message)
    }

    inner class ShowLoadingDialogCommand(val show: Boolean, val cancellable: Boolean, val disposable: Disposable?) : ViewCommand<ToDoFoldersSettingsView>("showLoadingDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoFoldersSettingsView) = view.showLoadingDialog(show, cancellable, disposable)
    }

    inner class FinishScreenCommand() : ViewCommand<ToDoFoldersSettingsView>("finishScreen", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoFoldersSettingsView) = view.finishScreen()
    }

    inner class ShowInfoBulletinCommand(val message: String) : ViewCommand<ToDoFoldersSettingsView>("showInfoBulletin", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoFoldersSettingsView) = view.showInfoBulletin(message)
    }

    inner class UpdateListCommand() : ViewCommand<ToDoFoldersSettingsView>("updateList", AddToEndSingleStrategy::class.java) {
        override fun apply(view: ToDoFoldersSettingsView) = view.updateList()
    }

    inner class OpenCreateFolderCommand() : ViewCommand<ToDoFoldersSettingsView>("openCreateFolder", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoFoldersSettingsView) = view.openCreateFolder()
    }

    inner class ShowLimitForFoldersCommand() : ViewCommand<ToDoFoldersSettingsView>("showLimitForFolders", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoFoldersSettingsView) = view.showLimitForFolders()
    }

    /**
     * Matched by the tag "updateExitConfirmationRequired": a new flag replaces the queued one
     * instead of adding to it.
     */
    inner class UpdateExitConfirmationRequiredCommand(val isRequired: Boolean) : ViewCommand<ToDoFoldersSettingsView>("updateExitConfirmationRequired", AddToEndSingleStrategy::class.java) {
        override fun apply(view: ToDoFoldersSettingsView) = view.updateExitConfirmationRequired(isRequired)
    }
}
