/*
 * Implements the view interface as a Moxy view state, so a presenter can call it whether or not a
 * screen is attached. Each method wraps its arguments in a command and queues it with beforeApply.
 * It then forwards the call to every attached view and finally calls afterApply so the command's
 * strategy can prune the queue. With no view attached, the method returns right after queuing, and
 * Moxy replays the queue to the next view that attaches. The list refresh uses
 * AddToEndSingleStrategy, so only its latest call is kept; every other command uses
 * OneExecutionStateStrategy and is dropped once it has run on a view.
 */
package com.dalsaLix.ui.todo.folder.settings.folder

import com.dalsaLix.storage.domain.model.todo.ToDoInviteLink
import io.reactivex.disposables.Disposable
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy

// Records each view call as a command and forwards it to every attached view
class `ToDoFolderView$$State` : MvpViewState<ToDoFolderView>(), ToDoFolderView {

    /**
     * Each call replaces any earlier queued list refresh, so a view attaching after three calls
     * refreshes once rather than three times.
     */
    override fun updateList() {
        val command = UpdateListCommand()
        // Queuing comes before the view check so the call is not lost while the screen is
        // detached.
        viewCommands.beforeApply(command)

        // Returning here skips afterApply, so a one-shot command stays queued until a view
        // attaches and runs it.
        if (hasNotView()) {
            return
        }

        views.forEach {
            it.updateList()
        }

        // afterApply runs only after delivery; for one-shot commands this is where the strategy
        // removes them, so they are not replayed on a later attach.
        viewCommands.afterApply(command)
    }

    /**
     * The queued command holds the link object, so a screen that is detached at call time still
     * receives it once on reattach.
     */
    override fun copyInviteLink(inviteLink: ToDoInviteLink) {
        val command = CopyInviteLinkCommand(inviteLink)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach {
            it.copyInviteLink(inviteLink)
        }

        viewCommands.afterApply(command)
    }

    override fun onCreateLinkSuccess(link: ToDoInviteLink) {
        val command = OnCreateLinkSuccessCommand(link)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { it.onCreateLinkSuccess(link) }

        viewCommands.afterApply(command)
    }

    override fun qrcodeInviteLink(inviteLink: ToDoInviteLink) {
        val command = QrcodeInviteLinkCommand(inviteLink)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach {
            it.qrcodeInviteLink(inviteLink)
        }

        viewCommands.afterApply(command)
    }

    override fun showFoldersLimitsExceeded() {
        val command = ShowFoldersLimitsExceededCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach { it.showFoldersLimitsExceeded() }

        viewCommands.afterApply(command)
    }

    override fun showToDoLimitsExceeded() {
        val command = ShowToDoLimitsExceededCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach { it.showToDoLimitsExceeded() }

        viewCommands.afterApply(command)
    }

    override fun showSaveHint(message: String) {
        val command = ShowSaveHintCommand(message)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach { it.showSaveHint(message) }

        viewCommands.afterApply(command)
    }

    /**
     * The title is one-shot like most commands here, so a view attached after it has already run
     * does not get it again from this state.
     */
    override fun updateTitle(title: String) {
        val command = UpdateTitleCommand(title)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach { it.updateTitle(title) }

        viewCommands.afterApply(command)
    }

    override fun updateSaveItem(animated: Boolean) {
        val command = UpdateSaveItemCommand(animated)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach { it.updateSaveItem(animated) }

        viewCommands.afterApply(command)
    }

    override fun showToast(text: String) {
        val command = ShowToastCommand(text)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach { it.showToast(text) }

        viewCommands.afterApply(command)
    }

    /**
     * The command carries the disposable, so the queue keeps a reference to it until a view
     * applies the command; a null disposable is passed through unchanged.
     */
    override fun showLoadingDialog(show: Boolean, cancellable: Boolean, disposable: Disposable?) {
        val command = ShowLoadingDialogCommand(show, cancellable, disposable)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach { it.showLoadingDialog(show, cancellable, disposable) }

        viewCommands.afterApply(command)
    }

    override fun finishScreen() {
        val command = FinishScreenCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach { it.finishScreen() }

        viewCommands.afterApply(command)
    }

    override fun showErrorBulletin(message: String) {
        val command = ShowErrorBulletin1Command(message)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach { it.showErrorBulletin(message) }

        viewCommands.afterApply(command)
    }

    /**
     * The tag string is what AddToEndSingleStrategy compares when it removes earlier commands of
     * the same kind before adding this one.
     */
    inner class UpdateListCommand : ViewCommand<ToDoFolderView>(
        "updateList",
        AddToEndSingleStrategy::class.java
    ) {

        /**
         * apply is used when Moxy replays the queue to a newly attached view, while live calls
         * above reach views directly, so both paths must make the same view call.
         */
        override fun apply(view: ToDoFolderView) {
            view.updateList()
        }
    }

    /**
     * Because this command is one-shot, the strategy removes it after it is applied, and a
     * recreated view will not copy the link again.
     */
    inner class CopyInviteLinkCommand(val inviteLink: ToDoInviteLink) : ViewCommand<ToDoFolderView>(
        "copyInviteLink",
        OneExecutionStateStrategy::class.java
    ) {

        override fun apply(view: ToDoFolderView) {
            view.copyInviteLink(inviteLink)
        }
    }

    inner class OnCreateLinkSuccessCommand(val link: ToDoInviteLink) : ViewCommand<ToDoFolderView>(
        "onCreateLinkSuccess",
        OneExecutionStateStrategy::class.java
    ) {

        override fun apply(view: ToDoFolderView) {
            view.onCreateLinkSuccess(link)
        }
    }

    inner class QrcodeInviteLinkCommand(val inviteLink: ToDoInviteLink) :
        ViewCommand<ToDoFolderView>(
            "qrcodeInviteLink",
            OneExecutionStateStrategy::class.java
        ) {

        override fun apply(view: ToDoFolderView) {
            view.qrcodeInviteLink(inviteLink)
        }
    }

    inner class ShowFoldersLimitsExceededCommand : ViewCommand<ToDoFolderView>(
        "showFoldersLimitsExceeded",
        OneExecutionStateStrategy::class.java
    ) {

        override fun apply(view: ToDoFolderView) {
            view.showFoldersLimitsExceeded()
        }
    }

    inner class ShowToDoLimitsExceededCommand : ViewCommand<ToDoFolderView>(
        "showToDoLimitsExceeded",
        OneExecutionStateStrategy::class.java
    ) {

        override fun apply(view: ToDoFolderView) {
            view.showToDoLimitsExceeded()
        }
    }

    inner class ShowSaveHintCommand(val message: String) : ViewCommand<ToDoFolderView>(
        "showSaveHint",
        OneExecutionStateStrategy::class.java
    ) {

        override fun apply(view: ToDoFolderView) {
            view.showSaveHint(message)
        }
    }

    inner class UpdateTitleCommand(val title: String) : ViewCommand<ToDoFolderView>(
        "updateTitle",
        OneExecutionStateStrategy::class.java
    ) {

        override fun apply(view: ToDoFolderView) {
            view.updateTitle(title)
        }
    }

    inner class UpdateSaveItemCommand(val animated: Boolean) : ViewCommand<ToDoFolderView>(
        "updateSaveItem",
        OneExecutionStateStrategy::class.java
    ) {

        override fun apply(view: ToDoFolderView) {
            view.updateSaveItem(animated)
        }
    }

    inner class ShowToastCommand(val text: String) : ViewCommand<ToDoFolderView>(
        "showToast",
        OneExecutionStateStrategy::class.java
    ) {

        override fun apply(view: ToDoFolderView) {
            view.showToast(text)
        }
    }

    /**
     * The constructor names the disposable actionToCancel, and apply passes it back in the same
     * third position the view method expects.
     */
    inner class ShowLoadingDialogCommand(val show: Boolean, val cancellable: Boolean, val actionToCancel: Disposable?) : ViewCommand<ToDoFolderView>(
        "showLoadingDialog",
        OneExecutionStateStrategy::class.java
    ) {

        override fun apply(view: ToDoFolderView) {
            view.showLoadingDialog(show, cancellable, actionToCancel)
        }
    }

    /**
     * If no view is attached, the command stays queued, so the screen closes as soon as one
     * attaches and is then dropped.
     */
    inner class FinishScreenCommand : ViewCommand<ToDoFolderView>(
        "finishScreen",
        OneExecutionStateStrategy::class.java
    ) {

        override fun apply(view: ToDoFolderView) {
            view.finishScreen()
        }
    }

    /**
     * The class name differs from the method, but the tag matches the method name, like the other
     * commands.
     */
    inner class ShowErrorBulletin1Command(val message: String) : ViewCommand<ToDoFolderView>(
        "showErrorBulletin",
        OneExecutionStateStrategy::class.java
    ) {

        override fun apply(view: ToDoFolderView) {
            view.showErrorBulletin(message)
        }
    }
}
