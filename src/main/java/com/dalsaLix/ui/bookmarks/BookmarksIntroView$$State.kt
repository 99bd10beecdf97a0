/*
 * Moxy view state for BookmarksIntroView that records and forwards view calls. Each method wraps
 * its arguments in a command and passes it to viewCommands.beforeApply so the strategy can queue
 * it. It then forwards the call to every attached view and calls afterApply. The inner command
 * classes pair each view method with a strategy that decides whether the call is replayed to views
 * that attach later.
 */
package com.dalsaLix.ui.bookmarks

import io.reactivex.disposables.Disposable
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy

open class `BookmarksIntroView$$State` : MvpViewState<BookmarksIntroView>(), BookmarksIntroView {

    override fun updateCheckbox(isChecked: Boolean, isAnimated: Boolean) {
        val command = UpdateCheckboxCommand(isChecked, isAnimated)
        viewCommands.beforeApply(command)
        // beforeApply has already recorded the command, so with no attached view it waits in the
        // queue and is applied on attach; afterApply runs only after a real delivery.
        if (hasNotView()) return
        views.forEach { it.updateCheckbox(isChecked, isAnimated) }
        viewCommands.afterApply(command)
    }

    override fun updateButtonState(isLoading: Boolean) {
        val command = UpdateButtonStateCommand(isLoading)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.updateButtonState(isLoading) }
        viewCommands.afterApply(command)
    }

    override fun onCompleted() {
        val command = OnCompletedCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.onCompleted() }
        viewCommands.afterApply(command)
    }

    override fun showToast(text: String) {
        val command = ShowToastCommand(text)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showToast(text) }
        viewCommands.afterApply(command)
    }

    override fun showLoadingDialog(
        show: Boolean,
        cancellable: Boolean,
        disposable: Disposable?
    ) {
        val command = ShowLoadingDialogCommand(show, cancellable, disposable)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showLoadingDialog(show, cancellable, disposable) }
        viewCommands.afterApply(command)
    }

    override fun showErrorBulletin(message: String) {
        val command = ShowErrorBulletin1Command(message)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showErrorBulletin(message) }
        viewCommands.afterApply(command)
    }

    /**
     * AddToEndSingleStrategy keeps only the newest checkbox command queued, so a re-attached view
     * gets the last checked and animation state.
     */
    inner class UpdateCheckboxCommand(val isChecked: Boolean, val isAnimated: Boolean) : ViewCommand<BookmarksIntroView>("updateCheckbox", AddToEndSingleStrategy::class.java) {
        override fun apply(view: BookmarksIntroView) {
            view.updateCheckbox(isChecked, isAnimated)
        }
    }

    /**
     * With the same strategy, a re-attached view sees only the latest loading flag, for example
     * false after doFinally rather than the earlier true.
     */
    inner class UpdateButtonStateCommand(val isLoading: Boolean) : ViewCommand<BookmarksIntroView>("updateButtonState", AddToEndSingleStrategy::class.java) {
        override fun apply(view: BookmarksIntroView) {
            view.updateButtonState(isLoading)
        }
    }

    /**
     * OneExecutionStateStrategy drops the command once it has been applied, so completion is not
     * replayed when a view re-attaches.
     */
    inner class OnCompletedCommand() : ViewCommand<BookmarksIntroView>("onCompleted", OneExecutionStateStrategy::class.java) {
        override fun apply(view: BookmarksIntroView) {
            view.onCompleted()
        }
    }

    inner class ShowToastCommand(val text: String) : ViewCommand<BookmarksIntroView>("showToast", OneExecutionStateStrategy::class.java) {
        override fun apply(view: BookmarksIntroView) {
            view.showToast(text)
        }
    }

    /**
     * The Disposable received as disposable is stored as actionToCancel and handed on unchanged.
     */
    inner class ShowLoadingDialogCommand(val show: Boolean, val cancellable: Boolean, val actionToCancel: Disposable?) : ViewCommand<BookmarksIntroView>("showLoadingDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: BookmarksIntroView) {
            view.showLoadingDialog(show, cancellable, actionToCancel)
        }
    }

    /**
     * Like onCompleted, each error message is delivered once; a message sent while no view is
     * attached is shown on the next attach.
     */
    inner class ShowErrorBulletin1Command(val message: String) : ViewCommand<BookmarksIntroView>("showErrorBulletin", OneExecutionStateStrategy::class.java) {
        override fun apply(view: BookmarksIntroView) {
            view.showErrorBulletin(message)
        }
    }

}
