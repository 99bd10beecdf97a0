/*
 * Moxy view state for MiniAppsRecentView. Each view method wraps its arguments in a command,
 * passes it to viewCommands.beforeApply, forwards the call to every attached view, then calls
 * afterApply. The command's strategy decides what is kept for views that attach later.
 * AddToEndSingleStrategy keeps only the newest command with the same tag. A
 * OneExecutionStateStrategy command is removed after it has been applied once. With no view
 * attached, a method returns right after beforeApply, so the queued command still reaches the next
 * view that attaches.
 */
package com.dalsaLix.ui.mini_apps.recent

import com.chad.library.adapter.base.entity.node.BaseNode
import io.reactivex.disposables.Disposable
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy
import org.telegram.tgnet.TLRPC

class `MiniAppsRecentView$$State` : MvpViewState<MiniAppsRecentView>(), MiniAppsRecentView {

    /**
     * AddToEndSingleStrategy drops any earlier renderItems from the queue, so a reattached view
     * gets only the latest list.
     */
    override fun renderItems(items: List<BaseNode>) {
        val command = RenderItemsCommand(items)
        viewCommands.beforeApply(command)
        // Returning before afterApply keeps the command queued, so it is applied when a view
        // attaches.
        if (hasNotView()) {
            return
        }
        views.forEach { it.renderItems(items) }
        viewCommands.afterApply(command)
    }

  /**
   * One-shot navigation: it is removed after being applied once, so a reattached view does not
   * navigate again.
   */
  override fun exploreMiniApps() {
        val command = ExploreMiniAppsCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        views.forEach { it.exploreMiniApps() }
        viewCommands.afterApply(command)
    }

    /**
     * Only the latest refreshing flag is kept, so a reattached view sees whether a refresh is
     * still running.
     */
    override fun showRefreshing(show: Boolean) {
        val command = ShowRefreshingCommand(show)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        views.forEach { it.showRefreshing(show) }
        viewCommands.afterApply(command)
    }

    /**
     * One-shot: a toast shown once is not shown again after reattach.
     */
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
     * The Disposable travels with the flags and is stored in the command as actionToCancel.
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

    /**
     * Wrapped in ShowErrorBulletin1Command; it is one-shot, so a bulletin already shown is not
     * repeated for a reattached view.
     */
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
     * One-shot, so opening the bot is not repeated when a view reattaches.
     */
    override fun openBot(botId: Long) {
        val command = OpenBotCommand(botId)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        views.forEach { it.openBot(botId) }
        viewCommands.afterApply(command)
    }

    /**
     * Passes the TLRPC.User and launch link through unchanged; it is one-shot, so the mini app
     * does not reopen on reattach.
     */
    override fun openMiniApp(user: TLRPC.User, launchLink: String) {
        val command = OpenMiniAppCommand(user, launchLink)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        views.forEach { it.openMiniApp(user, launchLink) }
        viewCommands.afterApply(command)
    }

    /**
     * All three arguments go into the command unchanged; it is one-shot, so the dialog is not
     * shown again on reattach.
     */
    override fun showTosConfirmationDialog(
        user: TLRPC.User,
        launchLink: String,
        isRecent: Boolean
    ) {
        val command = ShowTosConfirmationDialogCommand(user, launchLink, isRecent)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        views.forEach { it.showTosConfirmationDialog(user, launchLink, isRecent) }
        viewCommands.afterApply(command)
    }

    /**
     * Holds the list reference it was given. The renderItems tag is what AddToEndSingleStrategy
     * uses to find and replace earlier commands.
     */
    inner class RenderItemsCommand(val items: List<BaseNode>) : ViewCommand<MiniAppsRecentView>(
        "renderItems", AddToEndSingleStrategy::class.java
    ) {
        override fun apply(view: MiniAppsRecentView) {
            view.renderItems(items)
        }
    }

    inner class ExploreMiniAppsCommand : ViewCommand<MiniAppsRecentView>(
        "exploreMiniApps", OneExecutionStateStrategy::class.java
    ) {
        override fun apply(view: MiniAppsRecentView) {
            view.exploreMiniApps()
        }
    }

    /**
     * Under the showRefreshing tag only the newest flag survives in the queue.
     */
    inner class ShowRefreshingCommand(val show: Boolean) : ViewCommand<MiniAppsRecentView>(
        "showRefreshing", AddToEndSingleStrategy::class.java
    ) {
        override fun apply(view: MiniAppsRecentView) {
            view.showRefreshing(show)
        }
    }

    inner class ShowToastCommand(val text: String) : ViewCommand<MiniAppsRecentView>(
        "showToast", OneExecutionStateStrategy::class.java
    ) {
        override fun apply(view: MiniAppsRecentView) {
            view.showToast(text)
        }
    }

    /**
     * actionToCancel keeps the Disposable passed to showLoadingDialog, so a view that receives
     * this command later gets the same one.
     */
    inner class ShowLoadingDialogCommand(
        val show: Boolean,
        val cancellable: Boolean,
        val actionToCancel: Disposable?
    ) : ViewCommand<MiniAppsRecentView>(
        "showLoadingDialog", OneExecutionStateStrategy::class.java
    ) {
        override fun apply(view: MiniAppsRecentView) {
            view.showLoadingDialog(show, cancellable, actionToCancel)
        }
    }

    inner class ShowErrorBulletin1Command(val message: String) : ViewCommand<MiniAppsRecentView>(
        "showErrorBulletin", OneExecutionStateStrategy::class.java
    ) {
        override fun apply(view: MiniAppsRecentView) {
            view.showErrorBulletin(message)
        }
    }

    inner class OpenBotCommand(val botId: Long) : ViewCommand<MiniAppsRecentView>(
        "openBot", OneExecutionStateStrategy::class.java
    ) {
        override fun apply(view: MiniAppsRecentView) {
            view.openBot(botId)
        }
    }

    inner class OpenMiniAppCommand(val user: TLRPC.User, val launchLink: String) :
        ViewCommand<MiniAppsRecentView>(
            "openMiniApp", OneExecutionStateStrategy::class.java
        ) {
        override fun apply(view: MiniAppsRecentView) {
            view.openMiniApp(user, launchLink)
        }
    }

    /**
     * isRecent is stored with the user and link, so a delayed apply passes the same values.
     */
    inner class ShowTosConfirmationDialogCommand(
        val user: TLRPC.User,
        val launchLink: String,
        val isRecent: Boolean
    ) : ViewCommand<MiniAppsRecentView>(
        "showTosConfirmationDialog", OneExecutionStateStrategy::class.java
    ) {
        override fun apply(view: MiniAppsRecentView) {
            view.showTosConfirmationDialog(user, launchLink, isRecent)
        }
    }
}
