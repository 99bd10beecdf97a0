/*
 * Stands between a presenter and any attached MiniAppsRootView instances, turning each view call
 * into a Moxy ViewCommand that is queued and replayed. Every override follows the same order:
 * build the command, pass it to viewCommands.beforeApply so the strategy records it, return early
 * if no view is attached, otherwise call the method on every attached view, then call afterApply.
 * Commands recorded while no view is attached are applied when a view attaches, so the presenter
 * can call these methods at any time. Lasting screen state uses AddToEndSingleStrategy, while
 * one-off dialogs, navigation and messages use OneExecutionStateStrategy.
 */
package com.dalsaLix.ui.mini_apps.root

import com.chad.library.adapter.base.entity.node.BaseNode
import com.dalsaLix.model.dialog.AnimatedSpannableDialogModel
import io.reactivex.disposables.Disposable
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy
import org.telegram.tgnet.TLRPC

/**
 * Implements MiniAppsRootView itself so a presenter can hold this object as its view; views and
 * viewCommands come from MvpViewState.
 */
class `MiniAppsRootView$$State` : MvpViewState<MiniAppsRootView>(), MiniAppsRootView {

    override fun onTabSelected(position: Int) {
        val command = OnTabSelectedCommand(position)
        // Recording the command before the attachment check keeps it in the queue when no view is
        // attached, so it is replayed later instead of being dropped.
        viewCommands.beforeApply(command)

        // With no attached view, afterApply is skipped as well, which leaves the command waiting
        // for replay when a view attaches.
        if (hasNotView()) return

        views.forEach { view ->
            view.onTabSelected(position)
        }
        // afterApply lets the strategy drop the command once it has been delivered;
        // AddToEndSingleStrategy keeps it for views that attach later.
        viewCommands.afterApply(command)
    }
    /**
     * AddToEndSingleStrategy keeps only the newest command of this kind: selecting tab 1 and then
     * tab 3 while detached replays only onTabSelected(3) on attach.
     */
    inner class OnTabSelectedCommand(
        val position: Int
    ) : ViewCommand<MiniAppsRootView>("onTabSelected", AddToEndSingleStrategy::class.java) {

        /**
         * Called when the queue is replayed to a view that attaches after the command was
         * recorded.
         */
        override fun apply(view: MiniAppsRootView) {
            view.onTabSelected(position)
        }
    }

    override fun onSetupNavigationRouter() {
        val command = OnSetupNavigationRouterCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view ->
            view.onSetupNavigationRouter()
        }
        viewCommands.afterApply(command)
    }
    /**
     * This command takes no arguments, so repeated calls collapse into one stored command. Each
     * newly attached view receives it, so router setup runs again after every attach.
     */
    inner class OnSetupNavigationRouterCommand :
        ViewCommand<MiniAppsRootView>(
            "onSetupNavigationRouter",
            AddToEndSingleStrategy::class.java
        ) {

        override fun apply(view: MiniAppsRootView) {
            view.onSetupNavigationRouter()
        }
    }

    override fun renderItems(items: List<BaseNode>) {
        val command = RenderItemsCommand(items)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view ->
            view.renderItems(items)
        }
        viewCommands.afterApply(command)
    }
    /**
     * Only the latest list stays in the queue, so a recreated view renders the most recent items
     * rather than every earlier batch.
     */
    inner class RenderItemsCommand(val items: List<BaseNode>) :
        ViewCommand<MiniAppsRootView>("renderItems", AddToEndSingleStrategy::class.java) {

        override fun apply(view: MiniAppsRootView) {
            view.renderItems(items)
        }
    }

    override fun setSearchVisibility(isVisible: Boolean) {
        val command = SetSearchVisibilityCommand(isVisible)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view ->
            view.setSearchVisibility(isVisible)
        }
        viewCommands.afterApply(command)
    }
    /**
     * The most recent visibility flag is the one restored; earlier true or false values are
     * replaced.
     */
    inner class SetSearchVisibilityCommand(val isVisible: Boolean) :
        ViewCommand<MiniAppsRootView>("setSearchVisibility", AddToEndSingleStrategy::class.java) {

        override fun apply(view: MiniAppsRootView) {
            view.setSearchVisibility(isVisible)
        }
    }

    override fun showDialogAboutAddingMiniApp(model: AnimatedSpannableDialogModel) {
        val command = ShowDialogAboutAddingMiniAppCommand(model)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view ->
            view.showDialogAboutAddingMiniApp(model)
        }
        viewCommands.afterApply(command)
    }
    /**
     * OneExecutionStateStrategy removes the command after it is applied, so the dialog appears
     * once and is not shown again when a view reattaches.
     */
    inner class ShowDialogAboutAddingMiniAppCommand(
        val model: AnimatedSpannableDialogModel
    ) : ViewCommand<MiniAppsRootView>(
        "showDialogAboutAddingMiniApp",
        OneExecutionStateStrategy::class.java
    ) {

        override fun apply(view: MiniAppsRootView) {
            view.showDialogAboutAddingMiniApp(model)
        }
    }

    override fun goToSupport(supportLink: String) {
        val command = GoToSupportCommand(supportLink)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view ->
            view.goToSupport(supportLink)
        }
        viewCommands.afterApply(command)
    }
    /**
     * Queued until a view is attached, then delivered once; the same link is not reopened on later
     * attaches.
     */
    inner class GoToSupportCommand(
        val supportLink: String
    ) : ViewCommand<MiniAppsRootView>("goToSupport", OneExecutionStateStrategy::class.java) {

        override fun apply(view: MiniAppsRootView) {
            view.goToSupport(supportLink)
        }
    }

    override fun showError(message: String) {
        val command = ShowErrorCommand(message)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view ->
            view.showError(message)
        }
        viewCommands.afterApply(command)
    }
    /**
     * Each error message is its own queued command, so several errors raised while detached are
     * all shown in call order.
     */
    inner class ShowErrorCommand(
        val message: String
    ) : ViewCommand<MiniAppsRootView>("showError", OneExecutionStateStrategy::class.java) {

        override fun apply(view: MiniAppsRootView) {
            view.showError(message)
        }
    }

    /**
     * Overrides a method not declared in MiniAppsRootView, inherited through BaseView or
     * BaseMiniAppsView, and relays it the same way.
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
    ) : ViewCommand<MiniAppsRootView>("showToast", OneExecutionStateStrategy::class.java) {

        override fun apply(view: MiniAppsRootView) {
            view.showToast(text)
        }
    }
    override fun showLoadingDialog(
        show: Boolean,
        cancellable: Boolean,
        disposable: Disposable?
    ) {
        // Calls with show true and then false while detached are both queued and applied in that
        // order, so the dialog opens and then closes.
        val command = ShowLoadingDialogCommand(show, cancellable, disposable)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view ->
            view.showLoadingDialog(show, cancellable, disposable)
        }
        viewCommands.afterApply(command)
    }
    /**
     * actionToCancel keeps the Disposable reference until the command is applied and removed, and
     * passes it back to the view unchanged.
     */
    inner class ShowLoadingDialogCommand(
        val show: Boolean,
        val cancellable: Boolean,
        val actionToCancel: Disposable?
    ) : ViewCommand<MiniAppsRootView>(
        "showLoadingDialog",
        OneExecutionStateStrategy::class.java
    ) {

        override fun apply(view: MiniAppsRootView) {
            view.showLoadingDialog(
                show, cancellable, actionToCancel
            )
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
     * Tagged showErrorBulletin and applied once, like the other message commands.
     */
    inner class ShowErrorBulletin1Command(
        val message: String
    ) : ViewCommand<MiniAppsRootView>("showErrorBulletin", OneExecutionStateStrategy::class.java) {

        override fun apply(view: MiniAppsRootView) {
            view.showErrorBulletin(message)
        }
    }

    override fun openBot(botId: Long) {
        val command = OpenBotCommand(botId)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view ->
            view.openBot(botId)
        }
        viewCommands.afterApply(command)
    }
    /**
     * botId is captured at call time, so a view that attaches later opens the bot that was
     * requested then.
     */
    inner class OpenBotCommand(
        val botId: Long
    ) : ViewCommand<MiniAppsRootView>("openBot", OneExecutionStateStrategy::class.java) {

        override fun apply(view: MiniAppsRootView) {
            view.openBot(botId)
        }
    }

    override fun openMiniApp(user: TLRPC.User, launchLink: String) {
        val command = OpenMiniAppCommand(user, launchLink)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view ->
            view.openMiniApp(user, launchLink)
        }
        viewCommands.afterApply(command)
    }
    /**
     * Holds the TLRPC.User and the launch link together, so the mini app opens once with the pair
     * that was passed.
     */
    inner class OpenMiniAppCommand(
        val user: TLRPC.User,
        val launchLink: String
    ) : ViewCommand<MiniAppsRootView>("openMiniApp", OneExecutionStateStrategy::class.java) {

        override fun apply(view: MiniAppsRootView) {
            view.openMiniApp(user, launchLink)
        }
    }

    override fun showTosConfirmationDialog(
        user: TLRPC.User,
        launchLink: String,
        isRecent: Boolean
    ) {
        val command = ShowTosConfirmationDialogCommand(user, launchLink, isRecent)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view ->
            view.showTosConfirmationDialog(user, launchLink, isRecent)
        }
        viewCommands.afterApply(command)
    }
    /**
     * isRecent travels with user and launchLink, so a view that attaches late gets the
     * confirmation dialog with the same three values.
     */
    inner class ShowTosConfirmationDialogCommand(
        val user: TLRPC.User,
        val launchLink: String,
        val isRecent: Boolean
    ) : ViewCommand<MiniAppsRootView>(
        "showTosConfirmationDialog",
        OneExecutionStateStrategy::class.java
    ) {

        override fun apply(view: MiniAppsRootView) {
            view.showTosConfirmationDialog(user, launchLink, isRecent)
        }
    }
}
