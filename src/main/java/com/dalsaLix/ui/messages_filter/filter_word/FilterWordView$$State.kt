/*
 * Sits between FilterWordPresenter and its views. Each FilterWordView call becomes a command that
 * goes to the command queue first; if views are attached, it then runs on each of them and is
 * reported back to the queue. AddToEndSingle commands keep only the latest call with each tag, so
 * a view that attaches later still gets the current word, error and button state. OneExecution
 * commands are delivered once and are not replayed.
 */
package com.dalsaLix.ui.messages_filter.filter_word

import io.reactivex.disposables.Disposable

import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy

class `FilterWordView$$State` : MvpViewState<FilterWordView>(), FilterWordView {
    override fun renderWord(word: String) {
        RenderWordCommand(word)
            .also { command ->
                viewCommands.beforeApply(command)
                // With no view attached, the command stays queued after beforeApply and is applied
                // when a view attaches.
                if (hasNotView()) return
                views.forEach { view -> view.renderWord(word) }
                // afterApply lets the command's strategy drop one-time commands once they have
                // run.
                viewCommands.afterApply(command)
            }
    }

    override fun renderError(isErrorVisible: Boolean, errorText: String) {
        RenderErrorCommand(isErrorVisible = isErrorVisible, errorText = errorText)
            .also { command ->
                viewCommands.beforeApply(command)
                if (hasNotView()) return
                views.forEach { view -> view.renderError(isErrorVisible, errorText) }
                viewCommands.afterApply(command)
            }
    }

    override fun renderApplyButtonState(isEnabled: Boolean) {
        RenderApplyButtonStateCommand(isEnabled)
            .also { command ->
                viewCommands.beforeApply(command)
                if (hasNotView()) return
                views.forEach { view -> view.renderApplyButtonState(isEnabled) }
                viewCommands.afterApply(command)
            }
    }

    override fun saveWordAndFinishScreen(word: String) {
        SaveWordAndFinishScreenCommand(word)
            .also { command ->
                viewCommands.beforeApply(command)
                if (hasNotView()) return
                views.forEach { view -> view.saveWordAndFinishScreen(word) }
                viewCommands.afterApply(command)
            }
    }

    override fun shakeViewsOnError() {
        ShakeViewsOnErrorCommand()
            .also { command ->
                viewCommands.beforeApply(command)
                if (hasNotView()) return
                views.forEach { view -> view.shakeViewsOnError() }
                viewCommands.afterApply(command)
            }
    }

    override fun showToast(text: String) {
        ShowToastCommand(text)
            .also { command ->
                viewCommands.beforeApply(command)
                if (hasNotView()) return
                views.forEach { view -> view.showToast(text) }
                viewCommands.afterApply(command)
            }
    }

    /**
     * The disposable is passed to the view unchanged.
     */
    override fun showLoadingDialog(show: Boolean, cancellable: Boolean, disposable: Disposable?) {
        ShowLoadingDialogCommand(show, cancellable, disposable)
            .also { command ->
                viewCommands.beforeApply(command)
                if (hasNotView()) return
                views.forEach { view -> view.showLoadingDialog(show, cancellable, disposable) }
                viewCommands.afterApply(command)
            }
    }

    override fun showErrorBulletin(message: String) {
        ShowErrorBulletin1Command(message)
            .also { command ->
                viewCommands.beforeApply(command)
                if (hasNotView()) return
                views.forEach { view -> view.showErrorBulletin(message) }
                viewCommands.afterApply(command)
            }
    }

    /**
     * Tagged renderWord; a newer word replaces any older queued one.
     */
    inner class RenderWordCommand(
        val word: String
    ) : ViewCommand<FilterWordView>("renderWord", AddToEndSingleStrategy::class.java) {
        override fun apply(view: FilterWordView) {
            view.renderWord(word)
        }
    }

    /**
     * Error visibility and text travel together, so a replay restores them as one pair.
     */
    inner class RenderErrorCommand(
        val isErrorVisible: Boolean,
        val errorText: String
    ) : ViewCommand<FilterWordView>("renderError", AddToEndSingleStrategy::class.java) {
        override fun apply(view: FilterWordView) {
            view.renderError(isErrorVisible, errorText)
        }
    }

    /**
     * Only the latest enabled state is kept for a view that attaches again.
     */
    inner class RenderApplyButtonStateCommand(
        val isEnabled: Boolean
    ) : ViewCommand<FilterWordView>("renderApplyButtonState", AddToEndSingleStrategy::class.java) {
        override fun apply(view: FilterWordView) {
            view.renderApplyButtonState(isEnabled)
        }
    }

    /**
     * Runs only once, so a recreated view does not save again or close the screen a second time.
     */
    inner class SaveWordAndFinishScreenCommand(
        val word: String
    ) : ViewCommand<FilterWordView>("saveWordAndFinishScreen", OneExecutionStateStrategy::class.java) {
        override fun apply(view: FilterWordView) {
            view.saveWordAndFinishScreen(word)
        }
    }

    /**
     * A one-time effect; a view that attaches later is not shaken.
     */
    inner class ShakeViewsOnErrorCommand :
        ViewCommand<FilterWordView>("shakeViewsOnError", OneExecutionStateStrategy::class.java) {
        override fun apply(view: FilterWordView) {
            view.shakeViewsOnError()
        }
    }

    inner class ShowToastCommand(
        val text: String
    ) : ViewCommand<FilterWordView>("showToast", OneExecutionStateStrategy::class.java) {
        override fun apply(view: FilterWordView) {
            view.showToast(text)
        }
    }

    /**
     * Keeps the disposable under the name actionToCancel and hands it to the view as it is.
     */
    inner class ShowLoadingDialogCommand(
        val show: Boolean,
        val cancellable: Boolean,
        val actionToCancel: Disposable?
    ) : ViewCommand<FilterWordView>("showLoadingDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: FilterWordView) {
            view.showLoadingDialog(show, cancellable, actionToCancel)
        }
    }

    /**
     * Uses the tag showErrorBulletin, matching the view method it calls.
     */
    inner class ShowErrorBulletin1Command(
        val message: String
    ) : ViewCommand<FilterWordView>("showErrorBulletin", OneExecutionStateStrategy::class.java) {
        override fun apply(view: FilterWordView) {
            view.showErrorBulletin(message)
        }
    }

}
