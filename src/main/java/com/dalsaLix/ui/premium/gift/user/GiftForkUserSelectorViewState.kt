/*
 * Relays presenter calls to every attached GiftForkUserSelectorView and keeps them in Moxy's
 * command queue, so a view that attaches later still receives them. Each override wraps its
 * arguments in an inner ViewCommand and passes it to beforeApply. It then forwards the call to
 * each attached view and calls afterApply. Every command uses OneExecutionStateStrategy, so a
 * queued command is replayed once to a newly attached view and then dropped rather than kept for
 * later re-attachments. The last four overrides implement members inherited through BaseView.
 */
package com.dalsaLix.ui.premium.gift.user

import com.dalsaLix.billing.domain.model.premium.PremiumPaymentPlan
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import io.reactivex.disposables.Disposable
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy
import org.telegram.tgnet.TLRPC

// Moxy locates the view state by this generated class name.
class `GiftForkUserSelectorView$$State` : MvpViewState<GiftForkUserSelectorView>(), GiftForkUserSelectorView {

    override fun showLoading(isLoading: Boolean) {
        val command = ShowLoadingCommand(isLoading)
        viewCommands.beforeApply(command)
        // With no view attached, the method returns right after beforeApply, leaving the command
        // queued so it replays when a view attaches; afterApply is skipped because nothing was
        // delivered.
        if (hasNotView()) return

        views.forEach { it.showLoading(isLoading) }
        // afterApply runs only after delivery; under OneExecutionStateStrategy it removes the
        // command from the queue so it is not replayed again.
        viewCommands.afterApply(command)
    }

    override fun showError(message: String) {
        val command = ShowErrorCommand(message)
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        views.forEach { it.showError(message) }
        viewCommands.afterApply(command)
    }

    override fun showGiftForUser(
        user: TLRPC.User,
        tiers: List<TLRPC.TL_premiumGiftCodeOption>,
        paymentPlans: List<PremiumPaymentPlan>
    ) {
        val command = ShowGiftForUserCommand(user, tiers, paymentPlans)
        viewCommands.beforeApply(command)
        // Same order as the other overrides: the command is queued before the view check, so the
        // user, tiers and plans are not lost if the screen is detached at this moment.
        if (hasNotView()) return

        views.forEach { it.showGiftForUser(user, tiers, paymentPlans) }
        viewCommands.afterApply(command)
    }

    override fun showToast(text: String) {
        val command = ShowToastCommand(text)
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        views.forEach { it.showToast(text) }
        viewCommands.afterApply(command)
    }

    override fun showLoadingDialog(show: Boolean, cancellable: Boolean, disposable: Disposable?) {
        // The disposable is kept in the command as actionToCancel, so a replayed dialog receives
        // the same cancel target as a live one.
        val command = ShowLoadingDialogCommand(show, cancellable, disposable)
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        views.forEach { it.showLoadingDialog(show, cancellable, disposable) }
        viewCommands.afterApply(command)
    }

    override fun <T> showErrorToast(result: Result.Error<T>, resourceManager: ResourceManager) {
        // The type argument is passed through explicitly so the queued command keeps the same
        // Result.Error type as the call.
        val command = ShowErrorToastCommand<T>(result, resourceManager)
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        views.forEach { it.showErrorToast(result, resourceManager) }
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
     * The string given to ViewCommand is the tag Moxy uses to identify the command in its queue;
     * apply replays the stored arguments on a single view.
     */
    inner class ShowLoadingCommand(
        val isLoading: Boolean
    ) : ViewCommand<GiftForkUserSelectorView>("showLoading", OneExecutionStateStrategy::class.java) {
        override fun apply(view: GiftForkUserSelectorView) = view.showLoading(isLoading)
    }

    inner class ShowErrorCommand(
        val message: String
    ) : ViewCommand<GiftForkUserSelectorView>("showError", OneExecutionStateStrategy::class.java) {
        override fun apply(view: GiftForkUserSelectorView) = view.showError(message)
    }

    inner class ShowGiftForUserCommand(
        val user: TLRPC.User,
        val tiers: List<TLRPC.TL_premiumGiftCodeOption>,
        val paymentPlans: List<PremiumPaymentPlan>
    ) : ViewCommand<GiftForkUserSelectorView>("showGiftForUser", OneExecutionStateStrategy::class.java) {
        override fun apply(view: GiftForkUserSelectorView) = view.showGiftForUser(user, tiers, paymentPlans)
    }

    inner class ShowToastCommand(
        val text: String
    ) : ViewCommand<GiftForkUserSelectorView>("showToast", OneExecutionStateStrategy::class.java) {
        override fun apply(view: GiftForkUserSelectorView) = view.showToast(text)
    }

    inner class ShowLoadingDialogCommand(
        val show: Boolean,
        val cancellable: Boolean,
        val actionToCancel: Disposable?
    ) : ViewCommand<GiftForkUserSelectorView>("showLoadingDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: GiftForkUserSelectorView) = view.showLoadingDialog(show, cancellable, actionToCancel)
    }

    /**
     * Generic over T like the method it replays, so an error result of any type can be queued and
     * replayed.
     */
    inner class ShowErrorToastCommand<T>(
        val result: Result.Error<T>,
        val resourceManager: ResourceManager
    ) : ViewCommand<GiftForkUserSelectorView>("showErrorToast", OneExecutionStateStrategy::class.java) {
        override fun apply(view: GiftForkUserSelectorView) = view.showErrorToast(result, resourceManager)
    }

    /**
     * Its tag is showErrorBulletin, matching the method it replays, even though the class name
     * carries a 1.
     */
    inner class ShowErrorBulletin1Command(
        val message: String
    ) : ViewCommand<GiftForkUserSelectorView>("showErrorBulletin", OneExecutionStateStrategy::class.java) {
        override fun apply(view: GiftForkUserSelectorView) = view.showErrorBulletin(message)
    }
}
