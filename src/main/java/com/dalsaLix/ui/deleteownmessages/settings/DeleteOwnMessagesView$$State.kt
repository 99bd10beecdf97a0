/*
 * A Moxy view state for DeleteOwnMessagesView. Every method wraps its arguments in a command,
 * passes it to the command queue, and then runs it on each attached view. The strategy of each
 * command decides what the queue keeps. OneExecution commands sent while no view is attached wait
 * in the queue and run once on attach. AddToEndSingle commands replace any earlier command of the
 * same class, so render and renderProgress give a reattached view only the latest state and
 * progress.
 */
package com.dalsaLix.ui.deleteownmessages.settings

import com.dalsaLix.model.deleteownmessages.DeleteOwnMessagesProgress
import io.reactivex.disposables.Disposable
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy

/**
 * The DeleteOwnMessagesView commands that the presenter sends: each is kept by its strategy and replayed to a
 * view that attaches later (the form that Moxy's annotation processor writes).
 */
class `DeleteOwnMessagesView$$State` : MvpViewState<DeleteOwnMessagesView>(), DeleteOwnMessagesView {

    /**
     * beforeApply must come first: it lets the strategy record the command, so a call made with no
     * view attached is not lost.
     */
    override fun showToast(text: String) {
        val command = ShowToastCommand(text)
        viewCommands.beforeApply(command)
        // With no view attached, the command stays only in the queue and runs when a view
        // attaches.
        if (hasNotView()) return
        views.forEach { it.showToast(text) }
        // afterApply runs after the views have handled the call. For a OneExecution command it
        // removes the command from the queue, so it is not replayed.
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
     * The disposable is held by the command until a view receives it, so a view attaching later
     * still gets the same one.
     */
    override fun showLoadingDialog(show: Boolean, cancellable: Boolean, disposable: Disposable?) {
        val command = ShowLoadingDialogCommand(show, cancellable, disposable)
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

    /**
     * The state is queued with AddToEndSingle, which replaces any earlier RenderCommand, so only
     * the newest state is replayed.
     */
    override fun render(state: DeleteOwnMessagesSettingsState) {
        val command = RenderCommand(state)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.render(state) }
        viewCommands.afterApply(command)
    }

    /**
     * The selected, min and max values pass through unchanged. The view decides how to show them.
     */
    override fun showFromDatePicker(selected: Int, min: Int, max: Int) {
        val command = ShowFromDatePickerCommand(selected, min, max)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showFromDatePicker(selected, min, max) }
        viewCommands.afterApply(command)
    }

    override fun showToDatePicker(selected: Int, min: Int, max: Int) {
        val command = ShowToDatePickerCommand(selected, min, max)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showToDatePicker(selected, min, max) }
        viewCommands.afterApply(command)
    }

    override fun showConfirmDialog() {
        val command = ShowConfirmDialogCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showConfirmDialog() }
        viewCommands.afterApply(command)
    }

    /**
     * Like render, only the newest progress is kept for a view that attaches later.
     */
    override fun renderProgress(progress: DeleteOwnMessagesProgress) {
        val command = RenderProgressCommand(progress)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.renderProgress(progress) }
        viewCommands.afterApply(command)
    }

    override fun showReactionsHint() {
        val command = ShowReactionsHintCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showReactionsHint() }
        viewCommands.afterApply(command)
    }

    override fun showPeriodResetMenu() {
        val command = ShowPeriodResetMenuCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showPeriodResetMenu() }
        viewCommands.afterApply(command)
    }

    /**
     * Each command carries its method name as a tag and its strategy class. The strategy here has
     * to match the annotation on the interface method, or replay behaves differently from what the
     * interface declares.
     */
    inner class ShowToastCommand(val text: String) : ViewCommand<DeleteOwnMessagesView>("showToast", OneExecutionStateStrategy::class.java) {
        override fun apply(view: DeleteOwnMessagesView) = view.showToast(text)
    }

    inner class ShowErrorBulletinCommand(val message: String) : ViewCommand<DeleteOwnMessagesView>("showErrorBulletin", OneExecutionStateStrategy::class.java) {
        override fun apply(view: DeleteOwnMessagesView) = view.showErrorBulletin(message)
    }

    /**
     * Holding the disposable here keeps it referenced for as long as the command stays queued.
     */
    inner class ShowLoadingDialogCommand(val show: Boolean, val cancellable: Boolean, val disposable: Disposable?) : ViewCommand<DeleteOwnMessagesView>("showLoadingDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: DeleteOwnMessagesView) = view.showLoadingDialog(show, cancellable, disposable)
    }

    inner class FinishScreenCommand() : ViewCommand<DeleteOwnMessagesView>("finishScreen", OneExecutionStateStrategy::class.java) {
        override fun apply(view: DeleteOwnMessagesView) = view.finishScreen()
    }

    inner class ShowInfoBulletinCommand(val message: String) : ViewCommand<DeleteOwnMessagesView>("showInfoBulletin", OneExecutionStateStrategy::class.java) {
        override fun apply(view: DeleteOwnMessagesView) = view.showInfoBulletin(message)
    }

    /**
     * AddToEndSingleStrategy matches the AddToEndSingle annotation on render.
     */
    inner class RenderCommand(val state: DeleteOwnMessagesSettingsState) : ViewCommand<DeleteOwnMessagesView>("render", AddToEndSingleStrategy::class.java) {
        override fun apply(view: DeleteOwnMessagesView) = view.render(state)
    }

    inner class ShowFromDatePickerCommand(val selected: Int, val min: Int, val max: Int) : ViewCommand<DeleteOwnMessagesView>("showFromDatePicker", OneExecutionStateStrategy::class.java) {
        override fun apply(view: DeleteOwnMessagesView) = view.showFromDatePicker(selected, min, max)
    }

    inner class ShowToDatePickerCommand(val selected: Int, val min: Int, val max: Int) : ViewCommand<DeleteOwnMessagesView>("showToDatePicker", OneExecutionStateStrategy::class.java) {
        override fun apply(view: DeleteOwnMessagesView) = view.showToDatePicker(selected, min, max)
    }

    inner class ShowConfirmDialogCommand() : ViewCommand<DeleteOwnMessagesView>("showConfirmDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: DeleteOwnMessagesView) = view.showConfirmDialog()
    }

    /**
     * AddToEndSingleStrategy matches the annotation on renderProgress, so only the latest progress
     * stays queued.
     */
    inner class RenderProgressCommand(val progress: DeleteOwnMessagesProgress) : ViewCommand<DeleteOwnMessagesView>("renderProgress", AddToEndSingleStrategy::class.java) {
        override fun apply(view: DeleteOwnMessagesView) = view.renderProgress(progress)
    }

    inner class ShowReactionsHintCommand() : ViewCommand<DeleteOwnMessagesView>("showReactionsHint", OneExecutionStateStrategy::class.java) {
        override fun apply(view: DeleteOwnMessagesView) = view.showReactionsHint()
    }

    /**
     * A command with no arguments still goes through the queue, so a menu requested while no view
     * is attached opens once on attach.
     */
    inner class ShowPeriodResetMenuCommand() : ViewCommand<DeleteOwnMessagesView>("showPeriodResetMenu", OneExecutionStateStrategy::class.java) {
        override fun apply(view: DeleteOwnMessagesView) = view.showPeriodResetMenu()
    }
}
