/*
 * Every override follows the same order. It builds the command and passes it to
 * viewCommands.beforeApply so its strategy can queue it. If hasNotView() reports no attached view,
 * it returns early; otherwise it calls the same method on every attached view and then calls
 * viewCommands.afterApply. The inner command classes pair each method name with a strategy and
 * replay the call in apply. Only render uses AddToEndSingleStrategy; every other command here,
 * including the five shared BaseView ones, uses OneExecutionStateStrategy.
 */
package com.dalsaLix.ui.export.settings

import com.dalsaLix.model.export.ChatHistoryExportDestination
import com.dalsaLix.model.export.ChatHistoryExportFormat
import io.reactivex.disposables.Disposable
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy

/**
 * The ChatHistoryExportView commands that the presenter sends: each is kept by its strategy and replayed to a
 * view that attaches later (the form that Moxy's annotation processor writes).
 */
class `ChatHistoryExportView$$State` : MvpViewState<ChatHistoryExportView>(), ChatHistoryExportView {

    /**
     * The early return skips afterApply, which is where OneExecutionStateStrategy drops the
     * command from the queue. A toast sent while no view is attached therefore stays queued and
     * reaches the next view that attaches, once. Example: showToast then render while detached
     * leaves the queue as toast, render, and both are replayed in that order on attach.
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
     * The command keeps the Disposable it was given, so while no view is attached the Disposable
     * stays referenced from the queue until a view receives it.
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
     * AddToEndSingleStrategy removes any queued RenderCommand before adding this one, so only the
     * newest state is kept. Its afterApply leaves the queue alone, so that state is replayed to
     * every view that attaches later. Example: render(a) then render(b) while detached keeps only
     * b.
     */
    override fun render(state: ChatHistoryExportSettingsState) {
        val command = RenderCommand(state)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.render(state) }
        viewCommands.afterApply(command)
    }

    override fun showFormatPicker(selected: ChatHistoryExportFormat) {
        val command = ShowFormatPickerCommand(selected)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showFormatPicker(selected) }
        viewCommands.afterApply(command)
    }

    override fun showSaveToPicker(selected: ChatHistoryExportDestination) {
        val command = ShowSaveToPickerCommand(selected)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showSaveToPicker(selected) }
        viewCommands.afterApply(command)
    }

    override fun launchSafPicker() {
        val command = LaunchSafPickerCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.launchSafPicker() }
        viewCommands.afterApply(command)
    }

    /**
     * current, minDate and maxDate are stored as given and passed on unchanged; nothing here
     * checks that current lies between minDate and maxDate.
     */
    override fun showFromDatePicker(current: Int, minDate: Int, maxDate: Int) {
        val command = ShowFromDatePickerCommand(current, minDate, maxDate)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showFromDatePicker(current, minDate, maxDate) }
        viewCommands.afterApply(command)
    }

    override fun showToDatePicker(current: Int, minDate: Int, maxDate: Int) {
        val command = ShowToDatePickerCommand(current, minDate, maxDate)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showToDatePicker(current, minDate, maxDate) }
        viewCommands.afterApply(command)
    }

    override fun showFromDateResetMenu() {
        val command = ShowFromDateResetMenuCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showFromDateResetMenu() }
        viewCommands.afterApply(command)
    }

    override fun showToDateResetMenu() {
        val command = ShowToDateResetMenuCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showToDateResetMenu() }
        viewCommands.afterApply(command)
    }

    override fun requestStoragePermission() {
        val command = RequestStoragePermissionCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.requestStoragePermission() }
        viewCommands.afterApply(command)
    }

    /**
     * Like the other one-execution commands, a request to open the progress sheet made while
     * detached is held back. It runs once, on the next attach, and not again on later reattaches.
     */
    override fun openProgressSheet() {
        val command = OpenProgressSheetCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.openProgressSheet() }
        viewCommands.afterApply(command)
    }

    /**
     * The tag string matches the method name, and OneExecutionStateStrategy::class.java names the
     * strategy that viewCommands uses for this command in beforeApply and afterApply.
     */
    inner class ShowToastCommand(val text: String) : ViewCommand<ChatHistoryExportView>("showToast", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatHistoryExportView) = view.showToast(text)
    }

    inner class ShowErrorBulletinCommand(val message: String) : ViewCommand<ChatHistoryExportView>("showErrorBulletin", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatHistoryExportView) = view.showErrorBulletin(message)
    }

    /**
     * apply passes the stored show flag as well, so a queued hide is replayed as a hide.
     */
    inner class ShowLoadingDialogCommand(val show: Boolean, val cancellable: Boolean, val disposable: Disposable?) : ViewCommand<ChatHistoryExportView>("showLoadingDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatHistoryExportView) = view.showLoadingDialog(show, cancellable, disposable)
    }

    inner class FinishScreenCommand() : ViewCommand<ChatHistoryExportView>("finishScreen", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatHistoryExportView) = view.finishScreen()
    }

    inner class ShowInfoBulletinCommand(val message: String) : ViewCommand<ChatHistoryExportView>("showInfoBulletin", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatHistoryExportView) = view.showInfoBulletin(message)
    }

    /**
     * This is the only command here with AddToEndSingleStrategy, so it alone decides whether a
     * recreated screen gets its last settings state back.
     */
    inner class RenderCommand(val state: ChatHistoryExportSettingsState) : ViewCommand<ChatHistoryExportView>("render", AddToEndSingleStrategy::class.java) {
        override fun apply(view: ChatHistoryExportView) = view.render(state)
    }

    inner class ShowFormatPickerCommand(val selected: ChatHistoryExportFormat) : ViewCommand<ChatHistoryExportView>("showFormatPicker", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatHistoryExportView) = view.showFormatPicker(selected)
    }

    inner class ShowSaveToPickerCommand(val selected: ChatHistoryExportDestination) : ViewCommand<ChatHistoryExportView>("showSaveToPicker", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatHistoryExportView) = view.showSaveToPicker(selected)
    }

    inner class LaunchSafPickerCommand() : ViewCommand<ChatHistoryExportView>("launchSafPicker", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatHistoryExportView) = view.launchSafPicker()
    }

    /**
     * apply replays the values as they were when the command was created, not the presenter's
     * current ones.
     */
    inner class ShowFromDatePickerCommand(val current: Int, val minDate: Int, val maxDate: Int) : ViewCommand<ChatHistoryExportView>("showFromDatePicker", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatHistoryExportView) = view.showFromDatePicker(current, minDate, maxDate)
    }

    inner class ShowToDatePickerCommand(val current: Int, val minDate: Int, val maxDate: Int) : ViewCommand<ChatHistoryExportView>("showToDatePicker", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatHistoryExportView) = view.showToDatePicker(current, minDate, maxDate)
    }

    inner class ShowFromDateResetMenuCommand() : ViewCommand<ChatHistoryExportView>("showFromDateResetMenu", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatHistoryExportView) = view.showFromDateResetMenu()
    }

    inner class ShowToDateResetMenuCommand() : ViewCommand<ChatHistoryExportView>("showToDateResetMenu", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatHistoryExportView) = view.showToDateResetMenu()
    }

    inner class RequestStoragePermissionCommand() : ViewCommand<ChatHistoryExportView>("requestStoragePermission", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatHistoryExportView) = view.requestStoragePermission()
    }

    /**
     * apply only calls openProgressSheet; when and how often the call is delivered comes entirely
     * from the strategy.
     */
    inner class OpenProgressSheetCommand() : ViewCommand<ChatHistoryExportView>("openProgressSheet", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatHistoryExportView) = view.openProgressSheet()
    }
}
