/*
 * Relays each AiCreditsView call from a presenter to every attached view while recording it as a
 * Moxy ViewCommand, so a view that attaches later or comes back after recreation gets the commands
 * its strategy keeps. Every override follows the same order: it builds the command, hands it to
 * viewCommands.beforeApply, returns early if no view is attached, calls the method on each view,
 * and then calls afterApply. The two render commands use AddToEndSingleStrategy, so the latest
 * options list and balance text are replayed. The others use OneExecutionStateStrategy, so each
 * reaches a view once.
 */
package com.dalsaLix.ui.ai

import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.ai.AiCreditsAltPaymentData
import com.dalsaLix.storage.domain.utils.system.ResourceManager

import io.reactivex.disposables.Disposable

import java.util.ArrayList

import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy

import org.telegram.tgnet.tl.TL_stars

class `AiCreditsView$$State` : MvpViewState<AiCreditsView>(), AiCreditsView {

    override fun showPurchaseSuccessBulletin(message: String) {
        val command = ShowPurchaseSuccessBulletinCommand(message)
        // beforeApply must come before the hasNotView check. With no view attached, the command
        // stays queued and is delivered when a view attaches, rather than being dropped.
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showPurchaseSuccessBulletin(message)
        }
        // afterApply lets the strategy act once the views have run the command. For this one-shot
        // command that means removing it, so the bulletin is not shown again on a later attach.
        viewCommands.afterApply(command)
    }

    override fun showPurchaseErrorBulletin(message: String) {
        val command = ShowPurchaseErrorBulletinCommand(message)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showPurchaseErrorBulletin(message)
        }
        viewCommands.afterApply(command)
    }

    override fun startAlternativePaymentFlow(data: AiCreditsAltPaymentData) {
        val command = StartAlternativePaymentFlowCommand(data)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.startAlternativePaymentFlow(data)
        }
        viewCommands.afterApply(command)
    }

    override fun renderAiCreditsOptions(items: ArrayList<TL_stars.TL_starsTopupOption>) {
        // Under AddToEndSingleStrategy this command replaces any earlier one with the same tag, so
        // a reattached view receives only the most recent options list.
        val command = RenderAiCreditsOptionsCommand(items)
        viewCommands.beforeApply(command)
        // The list is stored in the command as passed, with no copy. Changes made to it later are
        // visible if the command is replayed.
        if (hasNotView()) return
        for (view in views) {
            view.renderAiCreditsOptions(items)
        }
        viewCommands.afterApply(command)
    }

    override fun renderAiCreditsBalance(balanceText: String) {
        val command = RenderAiCreditsBalanceCommand(balanceText)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.renderAiCreditsBalance(balanceText)
        }
        viewCommands.afterApply(command)
    }

    override fun showToast(text: String) {
        val command = ShowToastCommand(text)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showToast(text)
        }
        viewCommands.afterApply(command)
    }

    override fun showLoadingDialog(
        show: Boolean,
        cancellable: Boolean,
        disposable: Disposable?
    ) {
        // The Disposable travels inside the command so the view can cancel that work. Being
        // one-shot, a show=true issued while detached is applied once on attach and is not
        // replayed after a later recreation.
        val command = ShowLoadingDialogCommand(show, cancellable, disposable)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showLoadingDialog(show, cancellable, disposable)
        }
        viewCommands.afterApply(command)
    }

    override fun <T> showErrorToast(result: Result.Error<T>, resourceManager: ResourceManager) {
        // T only flows through to the view's generic showErrorToast. The command holds the
        // Result.Error and ResourceManager until each view applies it.
        val command = ShowErrorToastCommand<T>(result, resourceManager)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showErrorToast<T>(result, resourceManager)
        }
        viewCommands.afterApply(command)
    }

    override fun showErrorBulletin(message: String) {
        // ShowErrorBulletin1Command carries the tag showErrorBulletin, which is separate from the
        // two purchase bulletin tags.
        val command = ShowErrorBulletin1Command(message)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showErrorBulletin(message)
        }
        viewCommands.afterApply(command)
    }

    /**
     * The string given to ViewCommand is the tag that strategies use to match commands, and each
     * command class here has its own tag.
     */
    inner class ShowPurchaseSuccessBulletinCommand(
        val message: String,
    ) : ViewCommand<AiCreditsView>("showPurchaseSuccessBulletin", OneExecutionStateStrategy::class.java) {

        override fun apply(view: AiCreditsView) {
            view.showPurchaseSuccessBulletin(message)
        }
    }

    inner class ShowPurchaseErrorBulletinCommand(
        val message: String,
    ) : ViewCommand<AiCreditsView>("showPurchaseErrorBulletin", OneExecutionStateStrategy::class.java) {

        override fun apply(view: AiCreditsView) {
            view.showPurchaseErrorBulletin(message)
        }
    }

    inner class StartAlternativePaymentFlowCommand(
        val altPaymentData: AiCreditsAltPaymentData,
    ) : ViewCommand<AiCreditsView>("startAlternativePaymentFlow", OneExecutionStateStrategy::class.java) {

        override fun apply(view: AiCreditsView) {
            view.startAlternativePaymentFlow(altPaymentData)
        }
    }

    inner class RenderAiCreditsOptionsCommand(
        val items: ArrayList<TL_stars.TL_starsTopupOption>,
    ) : ViewCommand<AiCreditsView>("renderAiCreditsOptions", AddToEndSingleStrategy::class.java) {

        override fun apply(view: AiCreditsView) {
            view.renderAiCreditsOptions(items)
        }
    }

    /**
     * The balance text is kept under AddToEndSingleStrategy, so a recreated view shows the last
     * balance without the presenter resending it.
     */
    inner class RenderAiCreditsBalanceCommand(
        val balanceText: String,
    ) : ViewCommand<AiCreditsView>("renderAiCreditsBalance", AddToEndSingleStrategy::class.java) {

        override fun apply(view: AiCreditsView) {
            view.renderAiCreditsBalance(balanceText)
        }
    }

    inner class ShowToastCommand(
        val text: String,
    ) : ViewCommand<AiCreditsView>("showToast", OneExecutionStateStrategy::class.java) {

        override fun apply(view: AiCreditsView) {
            view.showToast(text)
        }
    }

    /**
     * actionToCancel holds the Disposable passed to showLoadingDialog. apply hands the three
     * values back to the view in their original order.
     */
    inner class ShowLoadingDialogCommand(
        val show: Boolean,
        val cancellable: Boolean,
        val actionToCancel: Disposable?,
    ) : ViewCommand<AiCreditsView>("showLoadingDialog", OneExecutionStateStrategy::class.java) {

        override fun apply(view: AiCreditsView) {
            view.showLoadingDialog(show, cancellable, actionToCancel)
        }
    }

    inner class ShowErrorToastCommand<T>(
        val result: Result.Error<T>,
        val resourceManager: ResourceManager,
    ) : ViewCommand<AiCreditsView>("showErrorToast", OneExecutionStateStrategy::class.java) {

        override fun apply(view: AiCreditsView) {
            view.showErrorToast<T>(result, resourceManager)
        }
    }

    inner class ShowErrorBulletin1Command(
        val message: String,
    ) : ViewCommand<AiCreditsView>("showErrorBulletin", OneExecutionStateStrategy::class.java) {

        override fun apply(view: AiCreditsView) {
            view.showErrorBulletin(message)
        }
    }
}
