/*
 * Implements DialogsView as a Moxy view state that records every call as a command before passing
 * it on to attached views. Each method builds its command and hands it to
 * viewCommands.beforeApply. It returns early when no view is attached, leaving the command queued;
 * otherwise it calls each view directly and then afterApply. The two banner commands use
 * AddToEndSingleStrategy and are replayed to views that attach later; all others use
 * OneExecutionStateStrategy and are delivered once.
 */
package com.dalsaLix.ui.dialogs

import com.dalsaLix.model.dialogs.DialogsBanner
import com.dalsaLix.storage.domain.model.advertisement.AdvertisementClickActionData
import io.reactivex.disposables.Disposable
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy

// Moxy looks this class up by the "$$State" suffix of the view's name
class `DialogsView$$State` : MvpViewState<DialogsView>(), DialogsView {

    /**
     * AddToEndSingleStrategy removes any earlier command of this kind and appends this one, so
     * only the latest banner is replayed.
     */
    inner class ShowBannerCommand internal constructor(
        val banner: DialogsBanner,
    ) : ViewCommand<DialogsView>("showBanner", AddToEndSingleStrategy::class.java) {
        override fun apply(view: DialogsView) {
            view.showBanner(banner)
        }
    }

    override fun showBanner(banner: DialogsBanner) {
        val command = ShowBannerCommand(banner)
        viewCommands.beforeApply(command)

        // With no view attached, the command queued by beforeApply stays pending and is applied
        // when a view attaches; afterApply is skipped until then.
        if (hasNotView()) return
        for (view in views) {
            view.showBanner(banner)
        }
        // afterApply lets the strategy decide whether the command stays queued for replay or is
        // dropped now that it ran.
        viewCommands.afterApply(command)
    }

    /**
     * Show and hide are separate command kinds, so both can stay queued. After showBanner,
     * hideBanner, showBanner the queue holds hide then show, and a newly attached view ends with
     * the banner visible.
     */
    inner class HideBannerCommand internal constructor() :
        ViewCommand<DialogsView>("hideBanner", AddToEndSingleStrategy::class.java) {
        override fun apply(view: DialogsView) {
            view.hideBanner()
        }
    }

    override fun hideBanner() {
        val command = HideBannerCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return
        for (view in views) {
            view.hideBanner()
        }
        viewCommands.afterApply(command)
    }

    /**
     * One-shot: delivered to the current views or to the next one to attach, then removed, so the
     * action is not repeated when the view reattaches.
     */
    inner class ExecuteBannerActionCommand internal constructor(
        val banner: DialogsBanner,
    ) : ViewCommand<DialogsView>("executeBannerAction", OneExecutionStateStrategy::class.java) {
        override fun apply(view: DialogsView) {
            view.executeBannerAction(banner)
        }
    }

    override fun executeBannerAction(banner: DialogsBanner) {
        val command = ExecuteBannerActionCommand(banner)
        viewCommands.beforeApply(command)

        if (hasNotView()) return
        for (view in views) {
            view.executeBannerAction(banner)
        }
        viewCommands.afterApply(command)
    }

    /**
     * Keeps all three arguments so a view attaching later receives the same viewKey, click action
     * and fallback URL as the original call.
     */
    inner class ExecuteAdClickActionCommand internal constructor(
        val viewKey: String,
        val clickAction: AdvertisementClickActionData,
        val fallbackUrl: String,
    ) : ViewCommand<DialogsView>("executeAdClickAction", OneExecutionStateStrategy::class.java) {
        override fun apply(view: DialogsView) {
            view.executeAdClickAction(viewKey, clickAction, fallbackUrl)
        }
    }

    override fun executeAdClickAction(viewKey: String, clickAction: AdvertisementClickActionData, fallbackUrl: String) {
        val command = ExecuteAdClickActionCommand(viewKey, clickAction, fallbackUrl)
        viewCommands.beforeApply(command)

        if (hasNotView()) return
        for (view in views) {
            view.executeAdClickAction(viewKey, clickAction, fallbackUrl)
        }
        viewCommands.afterApply(command)
    }

    inner class OpenAdResolvedUrlCommand internal constructor(
        val url: String,
    ) : ViewCommand<DialogsView>("openAdResolvedUrl", OneExecutionStateStrategy::class.java) {
        override fun apply(view: DialogsView) {
            view.openAdResolvedUrl(url)
        }
    }

    /**
     * Resolved and fallback URL opens are separate one-shot commands, so each is delivered on its
     * own and neither replaces the other.
     */
    override fun openAdResolvedUrl(url: String) {
        val command = OpenAdResolvedUrlCommand(url)
        viewCommands.beforeApply(command)

        if (hasNotView()) return
        for (view in views) {
            view.openAdResolvedUrl(url)
        }
        viewCommands.afterApply(command)
    }

    inner class OpenAdFallbackUrlCommand internal constructor(
        val url: String,
    ) : ViewCommand<DialogsView>("openAdFallbackUrl", OneExecutionStateStrategy::class.java) {
        override fun apply(view: DialogsView) {
            view.openAdFallbackUrl(url)
        }
    }

    override fun openAdFallbackUrl(url: String) {
        val command = OpenAdFallbackUrlCommand(url)
        viewCommands.beforeApply(command)

        if (hasNotView()) return
        for (view in views) {
            view.openAdFallbackUrl(url)
        }
        viewCommands.afterApply(command)
    }

    inner class ShowStableConnectionEnabledCommand internal constructor() :
        ViewCommand<DialogsView>("showStableConnectionEnabled", OneExecutionStateStrategy::class.java) {
        override fun apply(view: DialogsView) {
            view.showStableConnectionEnabled()
        }
    }

    override fun showStableConnectionEnabled() {
        val command = ShowStableConnectionEnabledCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return
        for (view in views) {
            view.showStableConnectionEnabled()
        }
        viewCommands.afterApply(command)
    }

    /**
     * showToast, showLoadingDialog and showErrorBulletin come in through BaseView and are queued
     * here as one-shot commands like the rest.
     */
    inner class ShowToastCommand internal constructor(
        val text: String,
    ) : ViewCommand<DialogsView>("showToast", OneExecutionStateStrategy::class.java) {
        override fun apply(view: DialogsView) {
            view.showToast(text)
        }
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

    /**
     * Holds the Disposable as actionToCancel, so a delayed delivery passes the view the same
     * reference the presenter supplied.
     */
    inner class ShowLoadingDialogCommand internal constructor(
        val show: Boolean,
        val cancellable: Boolean,
        val actionToCancel: Disposable?,
    ) : ViewCommand<DialogsView>("showLoadingDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: DialogsView) {
            view.showLoadingDialog(show, cancellable, actionToCancel)
        }
    }

    /**
     * Because a pending one-shot command waits for a view, a call with show set to true made while
     * detached still reaches the next attached view.
     */
    override fun showLoadingDialog(show: Boolean, cancellable: Boolean, disposable: Disposable?) {
        val command = ShowLoadingDialogCommand(show, cancellable, disposable)
        viewCommands.beforeApply(command)

        if (hasNotView()) return
        for (view in views) {
            view.showLoadingDialog(show, cancellable, disposable)
        }
        viewCommands.afterApply(command)
    }

    inner class ShowErrorBulletin1Command internal constructor(
        val message: String,
    ) : ViewCommand<DialogsView>("showErrorBulletin", OneExecutionStateStrategy::class.java) {
        override fun apply(view: DialogsView) {
            view.showErrorBulletin(message)
        }
    }

    override fun showErrorBulletin(message: String) {
        val command = ShowErrorBulletin1Command(message)
        viewCommands.beforeApply(command)

        if (hasNotView()) return
        for (view in views) {
            view.showErrorBulletin(message)
        }
        viewCommands.afterApply(command)
    }
}
