/*
 * Each MessagesFilterDetailsView call becomes a command that viewCommands queues through its
 * strategy. The call then goes to every attached view and afterApply follows; with no view
 * attached, the method returns and the command waits. renderItems and renderSaveButton use
 * AddToEndSingleStrategy, so the list and the save button state are kept for views that reattach.
 * All the others are one-execution.
 */
package com.dalsaLix.ui.messages_filter.details

import com.chad.library.adapter.base.entity.node.BaseNode
import com.dalsaLix.model.ItemOptionsModel
import com.dalsaLix.model.dialog.DialogModel
import com.dalsaLix.model.messages_filter.ExcludedChatItem
import io.reactivex.disposables.Disposable
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy
import org.telegram.messenger.MessagesController

/**
 * The MessagesFilterDetailsView commands that the presenter sends: each is kept by its strategy and replayed to a
 * view that attaches later (the form that Moxy's annotation processor writes).
 */
class `MessagesFilterDetailsView$$State` : MvpViewState<MessagesFilterDetailsView>(), MessagesFilterDetailsView {

    /**
     * The order is beforeApply before the view check, then the view calls, then afterApply. Moving
     * afterApply above the early return would drop one-execution commands sent while no view is
     * attached.
     */
    override fun showToast(text: String) {
        val command = ShowToastCommand(text)
        viewCommands.beforeApply(command)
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
     * The word travels with the menu items in the command, so a menu replayed after reattach still
     * refers to the same word.
     */
    override fun showMenuItems(items: List<ItemOptionsModel>, word: String) {
        val command = ShowMenuItemsCommand(items, word)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showMenuItems(items, word) }
        viewCommands.afterApply(command)
    }

    /**
     * Unlike the filters list screen, this dialog command carries only the DialogModel and no
     * filter id.
     */
    override fun showDeleteFilterConfirmationDialog(dialogModel: DialogModel) {
        val command = ShowDeleteFilterConfirmationDialogCommand(dialogModel)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showDeleteFilterConfirmationDialog(dialogModel) }
        viewCommands.afterApply(command)
    }

    /**
     * word is nullable; the command stores and replays null unchanged.
     */
    override fun openFilterWordScreen(word: String?) {
        val command = OpenFilterWordScreenCommand(word)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.openFilterWordScreen(word) }
        viewCommands.afterApply(command)
    }

    /**
     * The command keeps the DialogFilter reference it was given, not a copy. A replay after
     * reattach hands the view that same object, with any changes made to it meanwhile.
     */
    override fun openExcludedChatsSelectionScreen(dialogFilter: MessagesController.DialogFilter) {
        val command = OpenExcludedChatsSelectionScreenCommand(dialogFilter)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.openExcludedChatsSelectionScreen(dialogFilter) }
        viewCommands.afterApply(command)
    }

    /**
     * word and dialogModel are kept together, so the dialog replayed after a reattach is still
     * paired with the word it was asked for.
     */
    override fun showDeleteWordConfirmationDialog(word: String, dialogModel: DialogModel) {
        val command = ShowDeleteWordConfirmationDialogCommand(word, dialogModel)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showDeleteWordConfirmationDialog(word, dialogModel) }
        viewCommands.afterApply(command)
    }

    /**
     * The argument order is dialogModel first, then item, and the command keeps that order when it
     * replays.
     */
    override fun showDeleteExclusionConfirmationDialog(dialogModel: DialogModel, item: ExcludedChatItem) {
        val command = ShowDeleteExclusionConfirmationDialogCommand(dialogModel, item)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showDeleteExclusionConfirmationDialog(dialogModel, item) }
        viewCommands.afterApply(command)
    }

    /**
     * AddToEndSingleStrategy removes a queued RenderItemsCommand before queuing this one and
     * leaves it queued after applying, so each newly attached view gets exactly the latest list.
     */
    override fun renderItems(items: List<BaseNode>) {
        val command = RenderItemsCommand(items)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.renderItems(items) }
        viewCommands.afterApply(command)
    }

    /**
     * This is also AddToEndSingle, but replacement is per command class, so it never removes a
     * queued RenderItemsCommand. Example: renderItems(l), renderSaveButton(true, false),
     * renderSaveButton(true, true) while detached leaves renderItems(l) and renderSaveButton(true,
     * true) queued, replayed in that order.
     */
    override fun renderSaveButton(isVisible: Boolean, isEnabled: Boolean) {
        val command = RenderSaveButtonCommand(isVisible, isEnabled)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.renderSaveButton(isVisible, isEnabled) }
        viewCommands.afterApply(command)
    }

    /**
     * The tag is the method name, and the strategy class is what viewCommands consults in
     * beforeApply and afterApply.
     */
    inner class ShowToastCommand(val text: String) : ViewCommand<MessagesFilterDetailsView>("showToast", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MessagesFilterDetailsView) = view.showToast(text)
    }

    inner class ShowErrorBulletinCommand(val message: String) : ViewCommand<MessagesFilterDetailsView>("showErrorBulletin", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MessagesFilterDetailsView) = view.showErrorBulletin(message)
    }

    /**
     * The Disposable stays referenced by this command while it waits for a view.
     */
    inner class ShowLoadingDialogCommand(val show: Boolean, val cancellable: Boolean, val disposable: Disposable?) : ViewCommand<MessagesFilterDetailsView>("showLoadingDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MessagesFilterDetailsView) = view.showLoadingDialog(show, cancellable, disposable)
    }

    inner class FinishScreenCommand() : ViewCommand<MessagesFilterDetailsView>("finishScreen", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MessagesFilterDetailsView) = view.finishScreen()
    }

    inner class ShowInfoBulletinCommand(val message: String) : ViewCommand<MessagesFilterDetailsView>("showInfoBulletin", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MessagesFilterDetailsView) = view.showInfoBulletin(message)
    }

    inner class ShowMenuItemsCommand(val items: List<ItemOptionsModel>, val word: String) : ViewCommand<MessagesFilterDetailsView>("showMenuItems", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MessagesFilterDetailsView) = view.showMenuItems(items, word)
    }

    inner class ShowDeleteFilterConfirmationDialogCommand(val dialogModel: DialogModel) : ViewCommand<MessagesFilterDetailsView>("showDeleteFilterConfirmationDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MessagesFilterDetailsView) = view.showDeleteFilterConfirmationDialog(dialogModel)
    }

    /**
     * apply passes the stored word, null included, to openFilterWordScreen.
     */
    inner class OpenFilterWordScreenCommand(val word: String?) : ViewCommand<MessagesFilterDetailsView>("openFilterWordScreen", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MessagesFilterDetailsView) = view.openFilterWordScreen(word)
    }

    inner class OpenExcludedChatsSelectionScreenCommand(val dialogFilter: MessagesController.DialogFilter) : ViewCommand<MessagesFilterDetailsView>("openExcludedChatsSelectionScreen", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MessagesFilterDetailsView) = view.openExcludedChatsSelectionScreen(dialogFilter)
    }

    inner class ShowDeleteWordConfirmationDialogCommand(val word: String, val dialogModel: DialogModel) : ViewCommand<MessagesFilterDetailsView>("showDeleteWordConfirmationDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MessagesFilterDetailsView) = view.showDeleteWordConfirmationDialog(word, dialogModel)
    }

    inner class ShowDeleteExclusionConfirmationDialogCommand(val dialogModel: DialogModel, val item: ExcludedChatItem) : ViewCommand<MessagesFilterDetailsView>("showDeleteExclusionConfirmationDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MessagesFilterDetailsView) = view.showDeleteExclusionConfirmationDialog(dialogModel, item)
    }

    /**
     * With OneExecutionStateStrategy instead, a view attaching after the list was delivered would
     * get no list at all.
     */
    inner class RenderItemsCommand(val items: List<BaseNode>) : ViewCommand<MessagesFilterDetailsView>("renderItems", AddToEndSingleStrategy::class.java) {
        override fun apply(view: MessagesFilterDetailsView) = view.renderItems(items)
    }

    /**
     * Holds isVisible and isEnabled as sent, so a reattached view gets both flags from the most
     * recent renderSaveButton call.
     */
    inner class RenderSaveButtonCommand(val isVisible: Boolean, val isEnabled: Boolean) : ViewCommand<MessagesFilterDetailsView>("renderSaveButton", AddToEndSingleStrategy::class.java) {
        override fun apply(view: MessagesFilterDetailsView) = view.renderSaveButton(isVisible, isEnabled)
    }
}
