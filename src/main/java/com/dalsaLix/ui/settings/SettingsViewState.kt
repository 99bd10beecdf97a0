/*
 * Implements SettingsView as a Moxy view state that records each call as a command object and
 * forwards it to every attached view. Each public method builds its command, passes it to
 * viewCommands.beforeApply, and returns early when no view is attached. Otherwise it invokes the
 * same method on each view and then calls afterApply. Under OneExecutionStateStrategy a command
 * stays queued only until applied, so a call made with no view attached is delivered once when a
 * view attaches and then dropped. The methods share no state beyond the inherited command queue
 * and view set.
 */
package com.dalsaLix.ui.settings

import com.dalsaLix.fork.utils.Callbacks.Callback
import com.dalsaLix.model.dialog.DialogModel
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import io.reactivex.disposables.Disposable
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

class `SettingsView$$State` : MvpViewState<SettingsView>(), SettingsView {
    /**
     * Captures the dialog model and callback so the call can be replayed on a view that attaches
     * later; apply must invoke the same method with the same arguments.
     */
    inner class ShowConfirmSwitchEnvironmentDialogCommand(
        val model: DialogModel,
        val action: Callback
    ) : ViewCommand<SettingsView>(
        "showConfirmSwitchEnvironmentDialog", OneExecutionStateStrategy::class.java
    ) {
        override fun apply(view: SettingsView) {
            view.showConfirmSwitchEnvironmentDialog(model, action)
        }
    }

    override fun showConfirmSwitchEnvironmentDialog(model: DialogModel, callback: Callback) {
        val command = ShowConfirmSwitchEnvironmentDialogCommand(model, callback)
        // beforeApply must come before the early return, because it is what queues the command
        // when no view is attached; skipping it would lose the call.
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach {
            it.showConfirmSwitchEnvironmentDialog(model, callback)
        }

        // afterApply removes the now-delivered command under the one-execution strategy, which
        // keeps it from replaying on the next attach.
        viewCommands.afterApply(command)
    }

    inner class ShowInviteShareSheetCommand : ViewCommand<SettingsView>(
        "showInviteShareSheet", OneExecutionStateStrategy::class.java
    ) {
        override fun apply(view: SettingsView) {
            view.showInviteShareSheet()
        }
    }

    override fun showInviteShareSheet() {
        val command = ShowInviteShareSheetCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach {
            it.showInviteShareSheet()
        }

        viewCommands.afterApply(command)
    }

    inner class ShowToastCommand(
        val text: String
    ) : ViewCommand<SettingsView>(
        "showToast", OneExecutionStateStrategy::class.java
    ) {
        override fun apply(view: SettingsView) {
            view.showToast(text)
        }
    }

    override fun showToast(text: String) {
        val command = ShowToastCommand(text)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach {
            it.showToast(text)
        }

        viewCommands.afterApply(command)
    }

    /**
     * Holds the disposable passed to showLoadingDialog, so a replayed loading dialog receives the
     * same cancellable action.
     */
    inner class ShowLoadingDialogCommand(
        val show: Boolean,
        val cancellable: Boolean,
        val actionToCancel: Disposable?
    ) : ViewCommand<SettingsView>(
        "showLoadingDialog", OneExecutionStateStrategy::class.java
    ) {
        override fun apply(view: SettingsView) {
            view.showLoadingDialog(show, cancellable, actionToCancel)
        }
    }

    override fun showLoadingDialog(show: Boolean, cancellable: Boolean, disposable: Disposable?) {
        val command = ShowLoadingDialogCommand(show, cancellable, disposable)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach {
            it.showLoadingDialog(show, cancellable, disposable)
        }

        viewCommands.afterApply(command)
    }

    inner class ShowErrorBulletinCommand<T : Any?>(
        val result: Result.Error<*>?,
        val resourceManager: ResourceManager?
    ) : ViewCommand<SettingsView>(
        "showErrorBulletin", OneExecutionStateStrategy::class.java
    ) {
        override fun apply(view: SettingsView) {
            view.showErrorBulletin(result, resourceManager)
        }
    }

    override fun showErrorBulletin(error: Result.Error<*>?, resourceManager: ResourceManager?) {
        val command = ShowErrorBulletinCommand<Nothing>(error, resourceManager)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach {
            it.showErrorBulletin(error, resourceManager)
        }

        viewCommands.afterApply(command)
    }

    /**
     * Separate command class for the String overload of showErrorBulletin; both overloads use the
     * tag showErrorBulletin but replay through their own apply.
     */
    inner class ShowErrorBulletin1Command(
        val message: String
    ) : ViewCommand<SettingsView>(
        "showErrorBulletin", OneExecutionStateStrategy::class.java
    ) {
        override fun apply(view: SettingsView) {
            view.showErrorBulletin(message)
        }
    }

    override fun showErrorBulletin(message: String) {
        val command = ShowErrorBulletin1Command(message)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach {
            it.showErrorBulletin(message)
        }

        viewCommands.afterApply(command)
    }

}
