/*
 * Moxy view state for ProfileMarkSettingsView. Each view method wraps its arguments in a command
 * tagged with the method name, lets viewCommands apply the command's strategy, forwards the call
 * to every attached view and then calls afterApply. The three screen callbacks use
 * AddToEndSingleStrategy, so only the latest of each is kept for views that attach later. The
 * toast, loading dialog and error calls use OneExecutionStateStrategy and are dropped once
 * delivered. Commands are inner classes whose apply replays the same call with the stored
 * arguments.
 */
package com.dalsaLix.ui.profile_mark

import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.profile_mark.ProfileMark
import com.dalsaLix.storage.domain.model.profile_mark.ProfileMarkIcon
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import io.reactivex.disposables.Disposable
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy

open class `ProfileMarkSettingsView$$State` : MvpViewState<ProfileMarkSettingsView>(),
    ProfileMarkSettingsView {

    override fun onProfileMarkLoaded(icons: List<ProfileMarkIcon>, profileMark: ProfileMark) {
        val command = OnProfileMarkLoadedCommand(icons, profileMark)
        // beforeApply runs first so that the command is queued under its strategy even when no
        // view is attached, and it is replayed through apply once a view attaches.
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view ->
            view.onProfileMarkLoaded(icons, profileMark)
        }

        // afterApply comes after delivery so that a strategy can drop a command that has now run;
        // under AddToEndSingleStrategy this one stays queued.
        viewCommands.afterApply(command)
    }

    /**
     * The tag "onProfileMarkLoaded" is what AddToEndSingleStrategy matches to remove an earlier
     * load command before queuing this one.
     */
    inner class OnProfileMarkLoadedCommand(
        val icons: List<ProfileMarkIcon>,
        val profileMark: ProfileMark
    ) : ViewCommand<ProfileMarkSettingsView>(
        "onProfileMarkLoaded",
        AddToEndSingleStrategy::class.java
    ) {
        override fun apply(view: ProfileMarkSettingsView) {
            view.onProfileMarkLoaded(icons, profileMark)
        }
    }

    /**
     * Follows the same flow as onProfileMarkLoaded; since it has no arguments, the queue keeps at
     * most one applied command.
     */
    override fun onProfileMarkApplied() {
        val command = OnProfileMarkAppliedCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view ->
            view.onProfileMarkApplied()
        }

        viewCommands.afterApply(command)
    }

    inner class OnProfileMarkAppliedCommand : ViewCommand<ProfileMarkSettingsView>(
        "onProfileMarkApplied",
        AddToEndSingleStrategy::class.java
    ) {
        override fun apply(view: ProfileMarkSettingsView) {
            view.onProfileMarkApplied()
        }
    }

    override fun onProfileMarkApplyingError() {
        val command = OnProfileMarkApplyingErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view ->
            view.onProfileMarkApplyingError()
        }

        viewCommands.afterApply(command)
    }

    inner class OnProfileMarkApplyingErrorCommand : ViewCommand<ProfileMarkSettingsView>(
        "onProfileMarkApplyingError",
        AddToEndSingleStrategy::class.java
    ) {
        override fun apply(view: ProfileMarkSettingsView) {
            view.onProfileMarkApplyingError()
        }
    }

    /**
     * One-shot: with no view attached the toast waits in the queue, and afterApply removes it once
     * shown, so it is never replayed.
     */
    override fun showToast(text: String) {
        val command = ShowToastCommand(text)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view ->
            view.showToast(text)
        }

        viewCommands.afterApply(command)
    }

    inner class ShowToastCommand(
        val text: String
    ) : ViewCommand<ProfileMarkSettingsView>(
        "showToast",
        OneExecutionStateStrategy::class.java
    ) {
        override fun apply(view: ProfileMarkSettingsView) {
            view.showToast(text)
        }
    }

    /**
     * Both showing and hiding go through here as one-shot commands, and the disposable, or null,
     * is passed to the view unchanged.
     */
    override fun showLoadingDialog(
        show: Boolean,
        cancellable: Boolean,
        disposable: Disposable?
    ) {
        val command = ShowLoadingDialogCommand(show, cancellable, disposable)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view ->
            view.showLoadingDialog(show, cancellable, disposable)
        }

        viewCommands.afterApply(command)
    }

    inner class ShowLoadingDialogCommand(
        val show: Boolean,
        val cancellable: Boolean,
        val actionToCancel: Disposable?,
    ) : ViewCommand<ProfileMarkSettingsView>(
        "showLoadingDialog",
        OneExecutionStateStrategy::class.java
    ) {
        override fun apply(view: ProfileMarkSettingsView) {
            view.showLoadingDialog(show, cancellable, actionToCancel)
        }
    }

    /**
     * The command keeps T, so a replay calls showErrorToast<T> with the same result and resource
     * manager.
     */
    override fun <T> showErrorToast(result: Result.Error<T>, resourceManager: ResourceManager) {
        val command = ShowErrorToastCommand<T>(result, resourceManager)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view ->
            view.showErrorToast(result, resourceManager)
        }

        viewCommands.afterApply(command)
    }

    inner class ShowErrorToastCommand<T>(
        val result: Result.Error<T>,
        val resourceManager: ResourceManager
    ) : ViewCommand<ProfileMarkSettingsView>(
        "showErrorToast",
        OneExecutionStateStrategy::class.java
    ) {
        override fun apply(view: ProfileMarkSettingsView) {
            view.showErrorToast<T>(result, resourceManager)
        }
    }

    override fun showErrorBulletin(message: String) {
        val command = ShowErrorBulletin1Command(message)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view ->
            view.showErrorBulletin(message)
        }

        viewCommands.afterApply(command)
    }

    /**
     * Tagged "showErrorBulletin" and one-shot, like the other BaseView commands in this class.
     */
    inner class ShowErrorBulletin1Command(
        val message: String
    ) : ViewCommand<ProfileMarkSettingsView>(
        "showErrorBulletin",
        OneExecutionStateStrategy::class.java
    ) {
        override fun apply(view: ProfileMarkSettingsView) {
            view.showErrorBulletin(message)
        }
    }
}
