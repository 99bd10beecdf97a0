/*
 * Builds one command per MessagesFiltersView call and lets viewCommands queue it through its
 * strategy. It then forwards the call to every attached view before afterApply runs. Only
 * renderItems uses AddToEndSingleStrategy, so the latest list is what a recreated screen gets
 * back. Menus, dialogs, bulletins and navigation are one-execution and reach a view once.
 */
package com.dalsaLix.ui.messages_filter

import com.chad.library.adapter.base.entity.node.BaseNode
import com.dalsaLix.model.ItemOptionsModel
import com.dalsaLix.model.dialog.DialogModel
import com.dalsaLix.model.messages_filter.MessagesFilterExtended
import io.reactivex.disposables.Disposable
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy

/**
 * The MessagesFiltersView commands that the presenter sends: each is kept by its strategy and replayed to a
 * view that attaches later (the form that Moxy's annotation processor writes).
 */
class `MessagesFiltersView$$State` : MvpViewState<MessagesFiltersView>(), MessagesFiltersView {

    /**
     * When hasNotView() is true the method returns after beforeApply, so afterApply never runs.
     * The one-execution command stays queued until the next attach replays it and then removes it.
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

    /**
     * show, cancellable and disposable are all kept in the command, and the Disposable stays
     * referenced while the command waits in the queue.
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
     * items and filterId are stored together in one command, so a menu replayed after reattach
     * still carries the filterId it was opened for.
     */
    override fun showMenuItems(items: List<ItemOptionsModel>, filterId: String) {
        val command = ShowMenuItemsCommand(items, filterId)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showMenuItems(items, filterId) }
        viewCommands.afterApply(command)
    }

    /**
     * The confirmation dialog is one-execution: if no view was attached when it was asked for, it
     * appears once on the next attach and not on any attach after that.
     */
    override fun showDeleteFilterConfirmationDialog(filterId: String, dialogModel: DialogModel) {
        val command = ShowDeleteFilterConfirmationDialogCommand(filterId, dialogModel)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showDeleteFilterConfirmationDialog(filterId, dialogModel) }
        viewCommands.afterApply(command)
    }

    override fun showFilterDeletedBulletin(text: String) {
        val command = ShowFilterDeletedBulletinCommand(text)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showFilterDeletedBulletin(text) }
        viewCommands.afterApply(command)
    }

    /**
     * filter may be null; the command stores null as it is, and the view receives null.
     */
    override fun openFilterDetailsScreen(filter: MessagesFilterExtended?) {
        val command = OpenFilterDetailsScreenCommand(filter)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.openFilterDetailsScreen(filter) }
        viewCommands.afterApply(command)
    }

    /**
     * AddToEndSingleStrategy drops any queued RenderItemsCommand before adding this one and never
     * removes it after applying. Example: renderItems(list1), then renderItems(list2), then a new
     * view attaches: it receives only list2, and would receive it again after another reattach.
     */
    override fun renderItems(items: List<BaseNode>) {
        val command = RenderItemsCommand(items)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.renderItems(items) }
        viewCommands.afterApply(command)
    }

    /**
     * The command has no arguments, so two calls while detached queue two identical commands, and
     * the view gets the dialog twice on attach.
     */
    override fun showPremiumRequiredDialog() {
        val command = ShowPremiumRequiredDialogCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showPremiumRequiredDialog() }
        viewCommands.afterApply(command)
    }

    inner class ShowToastCommand(val text: String) : ViewCommand<MessagesFiltersView>("showToast", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MessagesFiltersView) = view.showToast(text)
    }

    inner class ShowErrorBulletinCommand(val message: String) : ViewCommand<MessagesFiltersView>("showErrorBulletin", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MessagesFiltersView) = view.showErrorBulletin(message)
    }

    inner class ShowLoadingDialogCommand(val show: Boolean, val cancellable: Boolean, val disposable: Disposable?) : ViewCommand<MessagesFiltersView>("showLoadingDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MessagesFiltersView) = view.showLoadingDialog(show, cancellable, disposable)
    }

    inner class FinishScreenCommand() : ViewCommand<MessagesFiltersView>("finishScreen", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MessagesFiltersView) = view.finishScreen()
    }

    inner class ShowInfoBulletinCommand(val message: String) : ViewCommand<MessagesFiltersView>("showInfoBulletin", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MessagesFiltersView) = view.showInfoBulletin(message)
    }

    /**
     * The tag names the method, and the strategy class decides how viewCommands queues and removes
     * this command.
     */
    inner class ShowMenuItemsCommand(val items: List<ItemOptionsModel>, val filterId: String) : ViewCommand<MessagesFiltersView>("showMenuItems", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MessagesFiltersView) = view.showMenuItems(items, filterId)
    }

    inner class ShowDeleteFilterConfirmationDialogCommand(val filterId: String, val dialogModel: DialogModel) : ViewCommand<MessagesFiltersView>("showDeleteFilterConfirmationDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MessagesFiltersView) = view.showDeleteFilterConfirmationDialog(filterId, dialogModel)
    }

    inner class ShowFilterDeletedBulletinCommand(val text: String) : ViewCommand<MessagesFiltersView>("showFilterDeletedBulletin", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MessagesFiltersView) = view.showFilterDeletedBulletin(text)
    }

    inner class OpenFilterDetailsScreenCommand(val filter: MessagesFilterExtended?) : ViewCommand<MessagesFiltersView>("openFilterDetailsScreen", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MessagesFiltersView) = view.openFilterDetailsScreen(filter)
    }

    /**
     * The list reference is kept as given, so a replay after reattach shows that same list object.
     */
    inner class RenderItemsCommand(val items: List<BaseNode>) : ViewCommand<MessagesFiltersView>("renderItems", AddToEndSingleStrategy::class.java) {
        override fun apply(view: MessagesFiltersView) = view.renderItems(items)
    }

    /**
     * apply takes no stored state and only calls the view method.
     */
    inner class ShowPremiumRequiredDialogCommand() : ViewCommand<MessagesFiltersView>("showPremiumRequiredDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MessagesFiltersView) = view.showPremiumRequiredDialog()
    }
}
