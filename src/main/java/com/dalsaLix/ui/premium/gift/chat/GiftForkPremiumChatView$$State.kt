/*
 * Records each GiftForkPremiumChatView call as a command and passes it straight on to the attached
 * views. The view declares no methods of its own, so all five come from BaseView, and all five use
 * OneExecutionStateStrategy. Once applied to a view, a command leaves the queue, so nothing is
 * shown again after a rotation or reattach.
 */
package com.dalsaLix.ui.premium.gift.chat

import io.reactivex.disposables.Disposable
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

/**
 * The GiftForkPremiumChatView commands that the presenter sends: each is kept by its strategy and replayed to a
 * view that attaches later (the form that Moxy's annotation processor writes).
 */
class `GiftForkPremiumChatView$$State` : MvpViewState<GiftForkPremiumChatView>(), GiftForkPremiumChatView {

    override fun showToast(text: String) {
        val command = ShowToastCommand(text)
        viewCommands.beforeApply(command)
        // hasNotView is true when no view is attached. Returning here skips afterApply and leaves
        // the command queued until a view attaches; Moxy then applies it and drops it.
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
     * Each call is its own one-time command, so showing and then hiding while detached queues
     * both, and the attaching view gets them in that order.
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
     * The name passed to ViewCommand is the method's name; apply calls that same method with the
     * stored argument.
     */
    inner class ShowToastCommand(val text: String) : ViewCommand<GiftForkPremiumChatView>("showToast", OneExecutionStateStrategy::class.java) {
        override fun apply(view: GiftForkPremiumChatView) = view.showToast(text)
    }

    inner class ShowErrorBulletinCommand(val message: String) : ViewCommand<GiftForkPremiumChatView>("showErrorBulletin", OneExecutionStateStrategy::class.java) {
        override fun apply(view: GiftForkPremiumChatView) = view.showErrorBulletin(message)
    }

    inner class ShowLoadingDialogCommand(val show: Boolean, val cancellable: Boolean, val disposable: Disposable?) : ViewCommand<GiftForkPremiumChatView>("showLoadingDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: GiftForkPremiumChatView) = view.showLoadingDialog(show, cancellable, disposable)
    }

    /**
     * Carries no data; a finish queued while detached still closes the screen once a view
     * attaches.
     */
    inner class FinishScreenCommand() : ViewCommand<GiftForkPremiumChatView>("finishScreen", OneExecutionStateStrategy::class.java) {
        override fun apply(view: GiftForkPremiumChatView) = view.finishScreen()
    }

    inner class ShowInfoBulletinCommand(val message: String) : ViewCommand<GiftForkPremiumChatView>("showInfoBulletin", OneExecutionStateStrategy::class.java) {
        override fun apply(view: GiftForkPremiumChatView) = view.showInfoBulletin(message)
    }
}
