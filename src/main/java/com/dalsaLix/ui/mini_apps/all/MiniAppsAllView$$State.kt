/*
 * Implements the screen view as a Moxy view state that queues each call as a ViewCommand and
 * forwards it to attached views. Every override follows the same order: build the command, let
 * viewCommands record it under its strategy, stop if no view is attached, otherwise call each view
 * and then run afterApply. AddToEndSingleStrategy commands keep only the latest of their type, so
 * a reattached view gets the current list and load-more state. OneExecutionStateStrategy commands
 * such as toasts and navigation are dropped once executed and are not replayed.
 */
package com.dalsaLix.ui.mini_apps.all

import com.chad.library.adapter.base.entity.node.BaseNode
import io.reactivex.disposables.Disposable
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy
import org.telegram.tgnet.TLRPC

/**
 * Returned by the presenter's ViewStateProvider, so the presenter's viewState calls land here
 * instead of on a view directly.
 */
class `MiniAppsAllView$$State` : MvpViewState<MiniAppsAllView>(), MiniAppsAllView {

    /**
     * Carries the full item list, so replaying only the latest one restores the whole list.
     */
    inner class RenderItemsCommand(val items: List<BaseNode>) :
        ViewCommand<MiniAppsAllView>("renderItems", AddToEndSingleStrategy::class.java) {

        override fun apply(view: MiniAppsAllView) {
            view.renderItems(items)
        }
    }

    override fun renderItems(items: List<BaseNode>) {
        val command = RenderItemsCommand(items)
        // The command is recorded before the view check, so a call made while no view is attached
        // is still kept for replay.
        viewCommands.beforeApply(command)

        // With no view attached, the method stops after recording; the queued command is applied
        // when a view attaches.
        if (hasNotView()) return

        views.forEach { view -> view.renderItems(items) }

        // afterApply runs only when views were called; for one-execution commands it removes them
        // from the queue.
        viewCommands.afterApply(command)
    }

    inner class ShowRefreshingCommand(val show: Boolean) :
        ViewCommand<MiniAppsAllView>("showRefreshing", AddToEndSingleStrategy::class.java) {

        override fun apply(view: MiniAppsAllView) {
            view.showRefreshing(show)
        }
    }

    override fun showRefreshing(show: Boolean) {
        val command = ShowRefreshingCommand(show)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view -> view.showRefreshing(show) }

        viewCommands.afterApply(command)
    }

    /**
     * If no view is attached when this is issued, it waits in the queue, is shown once on the next
     * attach and is then removed.
     */
    inner class ShowToastCommand(val text: String) :
        ViewCommand<MiniAppsAllView>("showToast", OneExecutionStateStrategy::class.java) {

        override fun apply(view: MiniAppsAllView) {
            view.showToast(text)
        }
    }

    override fun showToast(text: String) {
        val command = ShowToastCommand(text)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view -> view.showToast(text) }

        viewCommands.afterApply(command)
    }

    /**
     * The disposable parameter is stored as actionToCancel and passed unchanged to the view.
     */
    inner class ShowLoadingDialogCommand(
        val show: Boolean,
        val cancellable: Boolean,
        val actionToCancel: Disposable?
    ) : ViewCommand<MiniAppsAllView>("showLoadingDialog", OneExecutionStateStrategy::class.java) {

        override fun apply(view: MiniAppsAllView) {
            view.showLoadingDialog(show, cancellable, actionToCancel)
        }
    }

    override fun showLoadingDialog(show: Boolean, cancellable: Boolean, disposable: Disposable?) {
        val command = ShowLoadingDialogCommand(show, cancellable, disposable)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view -> view.showLoadingDialog(show, cancellable, disposable) }

        viewCommands.afterApply(command)
    }

    /**
     * The command tag is showErrorBulletin; only the class name carries the numeric suffix.
     */
    inner class ShowErrorBulletin1Command(val message: String) :
        ViewCommand<MiniAppsAllView>("showErrorBulletin", OneExecutionStateStrategy::class.java) {

        override fun apply(view: MiniAppsAllView) {
            view.showErrorBulletin(message)
        }
    }

    override fun showErrorBulletin(message: String) {
        val command = ShowErrorBulletin1Command(message)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view -> view.showErrorBulletin(message) }

        viewCommands.afterApply(command)
    }

    /**
     * Navigation commands run once, so a view that attaches later does not open the same bot
     * again.
     */
    inner class OpenBotCommand(val botId: Long) :
        ViewCommand<MiniAppsAllView>("openBot", OneExecutionStateStrategy::class.java) {

        override fun apply(view: MiniAppsAllView) {
            view.openBot(botId)
        }
    }

    override fun openBot(botId: Long) {
        val command = OpenBotCommand(botId)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view -> view.openBot(botId) }

        viewCommands.afterApply(command)
    }

    /**
     * Keeps the user object and the launch link together, so the view receives both in one call.
     */
    inner class OpenMiniAppCommand(
        val user: TLRPC.User,
        val launchLink: String
    ) : ViewCommand<MiniAppsAllView>("openMiniApp", OneExecutionStateStrategy::class.java) {

        override fun apply(view: MiniAppsAllView) {
            view.openMiniApp(user, launchLink)
        }
    }

    override fun openMiniApp(user: TLRPC.User, launchLink: String) {
        val command = OpenMiniAppCommand(user, launchLink)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view -> view.openMiniApp(user, launchLink) }

        viewCommands.afterApply(command)
    }

    /**
     * isRecent is forwarded untouched along with the user and the link.
     */
    inner class ShowTosConfirmationDialogCommand(
        val user: TLRPC.User,
        val launchLink: String,
        val isRecent: Boolean
    ) : ViewCommand<MiniAppsAllView>("showTosConfirmationDialog", OneExecutionStateStrategy::class.java) {

        override fun apply(view: MiniAppsAllView) {
            view.showTosConfirmationDialog(user, launchLink, isRecent)
        }
    }

    override fun showTosConfirmationDialog(user: TLRPC.User, launchLink: String, isRecent: Boolean) {
        val command = ShowTosConfirmationDialogCommand(user, launchLink, isRecent)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view -> view.showTosConfirmationDialog(user, launchLink, isRecent) }

        viewCommands.afterApply(command)
    }

    /**
     * This is a separate command type from renderItems, so a reattached view may replay both, in
     * the order of their latest calls.
     */
    inner class OnLoadMoreItemsCommand(val items: List<BaseNode>) :
        ViewCommand<MiniAppsAllView>("onLoadMoreItems", AddToEndSingleStrategy::class.java) {

        override fun apply(view: MiniAppsAllView) {
            view.onLoadMoreItems(items)
        }
    }

    override fun onLoadMoreItems(items: List<BaseNode>) {
        val command = OnLoadMoreItemsCommand(items)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view -> view.onLoadMoreItems(items) }

        viewCommands.afterApply(command)
    }

    /**
     * onLoadMoreComplete, onLoadMoreError and resetLoadMore each keep their own latest entry, so a
     * replay can apply several of them, ordered by when each was last called.
     */
    inner class OnLoadMoreCompleteCommand :
        ViewCommand<MiniAppsAllView>("onLoadMoreComplete", AddToEndSingleStrategy::class.java) {

        override fun apply(view: MiniAppsAllView) {
            view.onLoadMoreComplete()
        }
    }

    override fun onLoadMoreComplete() {
        val command = OnLoadMoreCompleteCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view -> view.onLoadMoreComplete() }

        viewCommands.afterApply(command)
    }

    inner class OnLoadMoreErrorCommand :
        ViewCommand<MiniAppsAllView>("onLoadMoreError", AddToEndSingleStrategy::class.java) {

        override fun apply(view: MiniAppsAllView) {
            view.onLoadMoreError()
        }
    }

    override fun onLoadMoreError() {
        val command = OnLoadMoreErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view -> view.onLoadMoreError() }

        viewCommands.afterApply(command)
    }

    inner class ResetLoadMoreCommand :
        ViewCommand<MiniAppsAllView>("resetLoadMore", AddToEndSingleStrategy::class.java) {

        override fun apply(view: MiniAppsAllView) {
            view.resetLoadMore()
        }
    }

    override fun resetLoadMore() {
        val command = ResetLoadMoreCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view -> view.resetLoadMore() }

        viewCommands.afterApply(command)
    }
}
