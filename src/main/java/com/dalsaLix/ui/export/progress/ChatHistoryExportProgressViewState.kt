/*
 * Records every call the presenter makes on the export progress view as a Moxy command and
 * forwards it to all attached views, so that a view attached later can be brought up to date by
 * replaying the queued commands. Each override runs the same sequence: build a command, hand it to
 * beforeApply so the command's strategy places it in the queue, return early if no view is
 * attached, otherwise call every view and then afterApply. Only RenderCommand uses
 * AddToEndSingleStrategy, so just the latest state is kept for replay. All other commands use
 * OneExecutionStateStrategy, so they wait in the queue while detached and are removed once
 * delivered.
 */
package com.dalsaLix.ui.export.progress

import android.net.Uri
import io.reactivex.disposables.Disposable
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy

/**
 * The presenter holds this object in place of a real view; views is the set of currently attached
 * views, and viewCommands is the queue replayed to a newly attached one.
 */
class `ChatHistoryExportProgressView$$State` : MvpViewState<ChatHistoryExportProgressView>(),
    ChatHistoryExportProgressView {

    /**
     * With AddToEndSingleStrategy, an earlier queued RenderCommand is removed before the new one
     * is appended, so a view that attaches after three renders replays only the third state.
     */
    override fun render(state: ChatHistoryExportProgressUiState) {
        val command = RenderCommand(state)
        // beforeApply runs before the hasNotView check on purpose, so a call made while no view is
        // attached is still queued and replayed on attach instead of being lost.
        this.viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        views.forEach { it.render(state) }
        // afterApply is reached only when at least one view received the call; for the
        // one-execution commands it is what removes the command from the queue, so the early
        // return above leaves it pending.
        viewCommands.afterApply(command)
    }

    override fun showStopConfirmation() {
        val command = ShowStopConfirmationCommand()
        this.viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        views.forEach { it.showStopConfirmation() }
        viewCommands.afterApply(command)
    }

    /**
     * If the sheet is detached, the Uri stays in the queued command and the content is opened when
     * a view next attaches, exactly once.
     */
    override fun openExportedContent(uri: Uri) {
        val command = OpenExportedContentCommand(uri)
        this.viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        views.forEach { it.openExportedContent(uri) }
        viewCommands.afterApply(command)
    }

    override fun openSavedMessages(accountNum: Int) {
        val command = OpenSavedMessagesCommand(accountNum)
        this.viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        views.forEach { it.openSavedMessages(accountNum) }
        viewCommands.afterApply(command)
    }

    override fun showFailedDialog(message: String) {
        val command = ShowFailedDialogCommand(message)
        this.viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        views.forEach { it.showFailedDialog(message) }
        viewCommands.afterApply(command)
    }

    override fun dismissSheet() {
        val command = DismissSheetCommand()
        this.viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        views.forEach { it.dismissSheet() }
        viewCommands.afterApply(command)
    }

    override fun showToast(text: String) {
        val command = ShowToastCommand(text)
        this.viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        views.forEach { it.showToast(text) }
        viewCommands.afterApply(command)
    }

    /**
     * The queued command keeps the Disposable reference, so a view attached later receives the
     * same object to cancel as the presenter passed here.
     */
    override fun showLoadingDialog(show: Boolean, cancellable: Boolean, disposable: Disposable?) {
        val command = ShowLoadingDialogCommand(show, cancellable, disposable)
        this.viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        views.forEach { it.showLoadingDialog(show, cancellable, disposable) }
        viewCommands.afterApply(command)
    }

    override fun showInfoBulletin(message: String) {
        val command = ShowInfoBulletinCommand(message)
        this.viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        views.forEach { it.showInfoBulletin(message) }
        viewCommands.afterApply(command)
    }

    override fun showErrorBulletin(message: String) {
        val command = ShowErrorBulletin1Command(message)
        this.viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        views.forEach { it.showErrorBulletin(message) }
        viewCommands.afterApply(command)
    }

    /**
     * One command carries the whole UI state, so a single replay is enough to restore the screen.
     */
    inner class RenderCommand(
        val state: ChatHistoryExportProgressUiState,
    ) : ViewCommand<ChatHistoryExportProgressView>("render", AddToEndSingleStrategy::class.java) {

        override fun apply(view: ChatHistoryExportProgressView) {
            view.render(state)
        }
    }

    /**
     * Tags in these commands repeat the view method names; the strategy class passed alongside
     * decides how the queue treats each one.
     */
    inner class ShowStopConfirmationCommand :
        ViewCommand<ChatHistoryExportProgressView>(
            "showStopConfirmation",
            OneExecutionStateStrategy::class.java
        ) {

        override fun apply(view: ChatHistoryExportProgressView) {
            view.showStopConfirmation()
        }
    }

    inner class OpenExportedContentCommand(
        val uri: Uri,
    ) :
        ViewCommand<ChatHistoryExportProgressView>(
            "openExportedContent",
            OneExecutionStateStrategy::class.java
        ) {

        override fun apply(view: ChatHistoryExportProgressView) {
            view.openExportedContent(uri)
        }
    }

    inner class OpenSavedMessagesCommand(
        val account: Int,
    ) :
        ViewCommand<ChatHistoryExportProgressView>(
            "openSavedMessages",
            OneExecutionStateStrategy::class.java
        ) {

        override fun apply(view: ChatHistoryExportProgressView) {
            view.openSavedMessages(account)
        }
    }

    inner class ShowFailedDialogCommand(
        val message: String,
    ) :
        ViewCommand<ChatHistoryExportProgressView>(
            "showFailedDialog",
            OneExecutionStateStrategy::class.java
        ) {

        override fun apply(view: ChatHistoryExportProgressView) {
            view.showFailedDialog(message)
        }
    }

    inner class DismissSheetCommand :
        ViewCommand<ChatHistoryExportProgressView>(
            "dismissSheet",
            OneExecutionStateStrategy::class.java
        ) {

        override fun apply(view: ChatHistoryExportProgressView) {
            view.dismissSheet()
        }
    }

    inner class ShowToastCommand(
        val text: String,
    ) : ViewCommand<ChatHistoryExportProgressView>("showToast", OneExecutionStateStrategy::class.java) {

        override fun apply(view: ChatHistoryExportProgressView) {
            view.showToast(text)
        }
    }

    /**
     * The constructor arguments are stored in the same order as the view method's parameters, and
     * apply passes them back in that order.
     */
    inner class ShowLoadingDialogCommand(
        val show: Boolean, val cancellable: Boolean, val actionToCancel: Disposable?,
    ) :
        ViewCommand<ChatHistoryExportProgressView>(
            "showLoadingDialog",
            OneExecutionStateStrategy::class.java
        ) {

        override fun apply(view: ChatHistoryExportProgressView) {
            view.showLoadingDialog(show, cancellable, actionToCancel)
        }
    }

    inner class ShowInfoBulletinCommand(
        val message: String,
    ) :
        ViewCommand<ChatHistoryExportProgressView>(
            "showInfoBulletin",
            OneExecutionStateStrategy::class.java
        ) {

        override fun apply(view: ChatHistoryExportProgressView) {
            view.showInfoBulletin(message)
        }
    }

    /**
     * The class name differs from the method name, but its tag is still "showErrorBulletin".
     */
    inner class ShowErrorBulletin1Command(
        val message: String,
    ) :
        ViewCommand<ChatHistoryExportProgressView>(
            "showErrorBulletin",
            OneExecutionStateStrategy::class.java
        ) {

        override fun apply(view: ChatHistoryExportProgressView) {
            view.showErrorBulletin(message)
        }
    }

}
