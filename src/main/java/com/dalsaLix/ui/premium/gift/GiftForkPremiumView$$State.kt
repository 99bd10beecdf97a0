/*
 * Every GiftForkPremiumView method here wraps its arguments in a command and hands it to the
 * queue's beforeApply. It then forwards the call to each attached view and calls afterApply. The
 * strategy named in each command's constructor decides what the queue keeps:
 * OneExecutionStateStrategy drops the command once it has been applied, and AddToEndSingleStrategy
 * keeps only the newest command of its class. The queue is what Moxy replays when a view attaches.
 */
package com.dalsaLix.ui.premium.gift

import io.reactivex.disposables.Disposable
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy
import org.telegram.ui.Components.Premium.GiftPremiumBottomSheet

/**
 * The GiftForkPremiumView commands that the presenter sends: each is kept by its strategy and replayed to a
 * view that attaches later (the form that Moxy's annotation processor writes).
 */
class `GiftForkPremiumView$$State` : MvpViewState<GiftForkPremiumView>(), GiftForkPremiumView {

    override fun showToast(text: String) {
        val command = ShowToastCommand(text)
        viewCommands.beforeApply(command)
        // With no view attached, the method stops before afterApply. A one-time command therefore
        // stays queued and reaches the next view that attaches instead of being lost.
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
     * A show=true call and a later show=false call are two separate one-time commands; while no
     * view is attached, both wait in the queue in call order.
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
     * Its command uses AddToEndSingleStrategy, so a second load replaces the first in the queue
     * and a reattached sheet gets only the latest tiers.
     */
    override fun onGiftTiersLoaded(tiers: List<GiftPremiumBottomSheet.GiftTier>) {
        val command = OnGiftTiersLoadedCommand(tiers)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.onGiftTiersLoaded(tiers) }
        viewCommands.afterApply(command)
    }

    /**
     * The first constructor argument names the view method the command replays; apply forwards the
     * stored text.
     */
    inner class ShowToastCommand(val text: String) : ViewCommand<GiftForkPremiumView>("showToast", OneExecutionStateStrategy::class.java) {
        override fun apply(view: GiftForkPremiumView) = view.showToast(text)
    }

    inner class ShowErrorBulletinCommand(val message: String) : ViewCommand<GiftForkPremiumView>("showErrorBulletin", OneExecutionStateStrategy::class.java) {
        override fun apply(view: GiftForkPremiumView) = view.showErrorBulletin(message)
    }

    /**
     * The disposable is stored as given and handed on unchanged when the command is replayed.
     */
    inner class ShowLoadingDialogCommand(val show: Boolean, val cancellable: Boolean, val disposable: Disposable?) : ViewCommand<GiftForkPremiumView>("showLoadingDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: GiftForkPremiumView) = view.showLoadingDialog(show, cancellable, disposable)
    }

    inner class FinishScreenCommand() : ViewCommand<GiftForkPremiumView>("finishScreen", OneExecutionStateStrategy::class.java) {
        override fun apply(view: GiftForkPremiumView) = view.finishScreen()
    }

    inner class ShowInfoBulletinCommand(val message: String) : ViewCommand<GiftForkPremiumView>("showInfoBulletin", OneExecutionStateStrategy::class.java) {
        override fun apply(view: GiftForkPremiumView) = view.showInfoBulletin(message)
    }

    /**
     * The only command in this state that is not one-time.
     */
    inner class OnGiftTiersLoadedCommand(val tiers: List<GiftPremiumBottomSheet.GiftTier>) : ViewCommand<GiftForkPremiumView>("onGiftTiersLoaded", AddToEndSingleStrategy::class.java) {
        override fun apply(view: GiftForkPremiumView) = view.onGiftTiersLoaded(tiers)
    }
}
