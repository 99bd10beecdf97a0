/*
 * Records each PremiumSubscriptionView call as a Moxy command before forwarding it to the attached
 * views, so a view that attaches later can be brought up to date. The render calls (plans, button
 * state, screen data) and the two demo ad spinner calls use AddToEndSingleStrategy, so the queue
 * keeps the latest of each to replay. Every other call uses OneExecutionStateStrategy and leaves
 * the queue once applied. Every method follows one order: build the command, call beforeApply,
 * stop if there is no view, apply to the views, then call afterApply.
 */
package com.dalsaLix.ui.premium.subscription

import android.text.SpannableString
import com.dalsaLix.billing.domain.model.premium.PremiumPaymentPlan
import com.dalsaLix.model.premium.PremiumSubscribeButtonState
import io.reactivex.disposables.Disposable
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy
import org.telegram.ui.PremiumPreviewFragment

/**
 * The PremiumSubscriptionView commands that the presenter sends: each is kept by its strategy and replayed to a
 * view that attaches later (the form that Moxy's annotation processor writes).
 */
class `PremiumSubscriptionView$$State` : MvpViewState<PremiumSubscriptionView>(), PremiumSubscriptionView {

    /**
     * The strategies depend on this order. beforeApply must see the command before any view does,
     * and afterApply is reached only after a delivery, which is when a one-time command is
     * removed.
     */
    override fun showToast(text: String) {
        val command = ShowToastCommand(text)
        viewCommands.beforeApply(command)
        // Returning without afterApply keeps a one-time command pending, so a toast sent while
        // detached appears once the view attaches.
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
     * Each call becomes its own one-time command, so a show and a later hide made while detached
     * are both queued and applied in call order.
     */
    override fun showLoadingDialog(show: Boolean, cancellable: Boolean, disposable: Disposable?) {
        val command = ShowLoadingDialogCommand(show, cancellable, disposable)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showLoadingDialog(show, cancellable, disposable) }
        viewCommands.afterApply(command)
    }

    /**
     * A finish requested while detached is kept and carried out when a view attaches.
     */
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
     * Both tier lists travel in one command. A newer call replaces the older one in the queue, so
     * a recreated view gets only the latest plans.
     */
    override fun renderPremiumPlans(liteTiers: List<PremiumPreviewFragment.SubscriptionTier>, premiumTiers: List<PremiumPreviewFragment.SubscriptionTier>) {
        val command = RenderPremiumPlansCommand(liteTiers, premiumTiers)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.renderPremiumPlans(liteTiers, premiumTiers) }
        viewCommands.afterApply(command)
    }

    /**
     * Only the newest button state stays queued; a reattaching view sees that one, not the
     * history.
     */
    override fun renderButtonState(state: PremiumSubscribeButtonState) {
        val command = RenderButtonStateCommand(state)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.renderButtonState(state) }
        viewCommands.afterApply(command)
    }

    /**
     * The four texts, two of them spannable, are stored as given and replayed together as the
     * latest screen data.
     */
    override fun renderScreenData(premiumSubtitleText: String, premiumStatusSpannableText: SpannableString, liteSubtitleText: String, liteStatusSpannableText: SpannableString) {
        val command = RenderScreenDataCommand(premiumSubtitleText, premiumStatusSpannableText, liteSubtitleText, liteStatusSpannableText)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.renderScreenData(premiumSubtitleText, premiumStatusSpannableText, liteSubtitleText, liteStatusSpannableText) }
        viewCommands.afterApply(command)
    }

    /**
     * One-time: a demo error shows once and is not repeated after a reattach.
     */
    override fun showDemoErrorBulletin(errorText: String) {
        val command = ShowDemoErrorBulletinCommand(errorText)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showDemoErrorBulletin(errorText) }
        viewCommands.afterApply(command)
    }

    /**
     * withSuccess is kept in the command, so a close issued while detached is replayed with the
     * same outcome.
     */
    override fun closeDemoFlow(withSuccess: Boolean) {
        val command = CloseDemoFlowCommand(withSuccess)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.closeDemoFlow(withSuccess) }
        viewCommands.afterApply(command)
    }

    /**
     * Separate from closeDemoFlow: this one carries the ad error text instead of a success flag.
     */
    override fun closeDemoFlowWithAdError(errorText: String) {
        val command = CloseDemoFlowWithAdErrorCommand(errorText)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.closeDemoFlowWithAdError(errorText) }
        viewCommands.afterApply(command)
    }

    /**
     * Show and hide are two command classes, so neither replaces the other. The calls show, hide,
     * show leave the queue as hide then show, because the second show removes the first and goes
     * to the end. Replay therefore ends with the spinner shown, which matches the last call.
     */
    override fun showDemoAdLoadingSpinner() {
        val command = ShowDemoAdLoadingSpinnerCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showDemoAdLoadingSpinner() }
        viewCommands.afterApply(command)
    }

    /**
     * Queuing a hide removes any earlier hide command and puts this one at the end, after any
     * queued show.
     */
    override fun hideDemoAdLoadingSpinner() {
        val command = HideDemoAdLoadingSpinnerCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.hideDemoAdLoadingSpinner() }
        viewCommands.afterApply(command)
    }

    /**
     * The bot username and suffix are passed on unchanged; the command is one-time, so a reattach
     * does not open the bot dialog again.
     */
    override fun openBotDialogScreen(botUsername: String, openSuffix: String) {
        val command = OpenBotDialogScreenCommand(botUsername, openSuffix)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.openBotDialogScreen(botUsername, openSuffix) }
        viewCommands.afterApply(command)
    }

    /**
     * A one-time command: a reattaching view does not open the URL again.
     */
    override fun openWelcomeOfferUrl(url: String) {
        val command = OpenWelcomeOfferUrlCommand(url)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.openWelcomeOfferUrl(url) }
        viewCommands.afterApply(command)
    }

    /**
     * Takes no arguments; a success bulletin queued while detached is shown once after the view
     * attaches.
     */
    override fun showPurchaseSuccessBulletin() {
        val command = ShowPurchaseSuccessBulletinCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showPurchaseSuccessBulletin() }
        viewCommands.afterApply(command)
    }

    /**
     * tier may be null; the command stores it as given, and the view gets it unchanged together
     * with hasBotFallback.
     */
    override fun showPurchaseErrorBulletin(errorText: String, hasBotFallback: Boolean, tier: PremiumPreviewFragment.SubscriptionTier?) {
        val command = ShowPurchaseErrorBulletinCommand(errorText, hasBotFallback, tier)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showPurchaseErrorBulletin(errorText, hasBotFallback, tier) }
        viewCommands.afterApply(command)
    }

    /**
     * trialDays may be null and is passed on as is.
     */
    override fun showCloseOfferConfirmationDialog(trialDays: Int?) {
        val command = ShowCloseOfferConfirmationDialogCommand(trialDays)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showCloseOfferConfirmationDialog(trialDays) }
        viewCommands.afterApply(command)
    }

    /**
     * The plan object is queued as given. If no view is attached, the dialog appears when one
     * attaches, and only once.
     */
    override fun showPurchaseOfferConfirmationDialog(plan: PremiumPaymentPlan) {
        val command = ShowPurchaseOfferConfirmationDialogCommand(plan)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showPurchaseOfferConfirmationDialog(plan) }
        viewCommands.afterApply(command)
    }

    /**
     * Each command names its view method and strategy in the ViewCommand constructor; apply
     * replays the call with the stored arguments.
     */
    inner class ShowToastCommand(val text: String) : ViewCommand<PremiumSubscriptionView>("showToast", OneExecutionStateStrategy::class.java) {
        override fun apply(view: PremiumSubscriptionView) = view.showToast(text)
    }

    inner class ShowErrorBulletinCommand(val message: String) : ViewCommand<PremiumSubscriptionView>("showErrorBulletin", OneExecutionStateStrategy::class.java) {
        override fun apply(view: PremiumSubscriptionView) = view.showErrorBulletin(message)
    }

    inner class ShowLoadingDialogCommand(val show: Boolean, val cancellable: Boolean, val disposable: Disposable?) : ViewCommand<PremiumSubscriptionView>("showLoadingDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: PremiumSubscriptionView) = view.showLoadingDialog(show, cancellable, disposable)
    }

    inner class FinishScreenCommand() : ViewCommand<PremiumSubscriptionView>("finishScreen", OneExecutionStateStrategy::class.java) {
        override fun apply(view: PremiumSubscriptionView) = view.finishScreen()
    }

    inner class ShowInfoBulletinCommand(val message: String) : ViewCommand<PremiumSubscriptionView>("showInfoBulletin", OneExecutionStateStrategy::class.java) {
        override fun apply(view: PremiumSubscriptionView) = view.showInfoBulletin(message)
    }

    /**
     * AddToEndSingleStrategy matches commands by class, so at most one RenderPremiumPlansCommand
     * sits in the queue.
     */
    inner class RenderPremiumPlansCommand(val liteTiers: List<PremiumPreviewFragment.SubscriptionTier>, val premiumTiers: List<PremiumPreviewFragment.SubscriptionTier>) : ViewCommand<PremiumSubscriptionView>("renderPremiumPlans", AddToEndSingleStrategy::class.java) {
        override fun apply(view: PremiumSubscriptionView) = view.renderPremiumPlans(liteTiers, premiumTiers)
    }

    inner class RenderButtonStateCommand(val state: PremiumSubscribeButtonState) : ViewCommand<PremiumSubscriptionView>("renderButtonState", AddToEndSingleStrategy::class.java) {
        override fun apply(view: PremiumSubscriptionView) = view.renderButtonState(state)
    }

    /**
     * Holds the two subtitle strings and the two spannable status texts for replay.
     */
    inner class RenderScreenDataCommand(val premiumSubtitleText: String, val premiumStatusSpannableText: SpannableString, val liteSubtitleText: String, val liteStatusSpannableText: SpannableString) : ViewCommand<PremiumSubscriptionView>("renderScreenData", AddToEndSingleStrategy::class.java) {
        override fun apply(view: PremiumSubscriptionView) = view.renderScreenData(premiumSubtitleText, premiumStatusSpannableText, liteSubtitleText, liteStatusSpannableText)
    }

    inner class ShowDemoErrorBulletinCommand(val errorText: String) : ViewCommand<PremiumSubscriptionView>("showDemoErrorBulletin", OneExecutionStateStrategy::class.java) {
        override fun apply(view: PremiumSubscriptionView) = view.showDemoErrorBulletin(errorText)
    }

    inner class CloseDemoFlowCommand(val withSuccess: Boolean) : ViewCommand<PremiumSubscriptionView>("closeDemoFlow", OneExecutionStateStrategy::class.java) {
        override fun apply(view: PremiumSubscriptionView) = view.closeDemoFlow(withSuccess)
    }

    inner class CloseDemoFlowWithAdErrorCommand(val errorText: String) : ViewCommand<PremiumSubscriptionView>("closeDemoFlowWithAdError", OneExecutionStateStrategy::class.java) {
        override fun apply(view: PremiumSubscriptionView) = view.closeDemoFlowWithAdError(errorText)
    }

    /**
     * Uses AddToEndSingleStrategy, like its hide counterpart, so the spinner's latest show or hide
     * outlives a reattach.
     */
    inner class ShowDemoAdLoadingSpinnerCommand() : ViewCommand<PremiumSubscriptionView>("showDemoAdLoadingSpinner", AddToEndSingleStrategy::class.java) {
        override fun apply(view: PremiumSubscriptionView) = view.showDemoAdLoadingSpinner()
    }

    inner class HideDemoAdLoadingSpinnerCommand() : ViewCommand<PremiumSubscriptionView>("hideDemoAdLoadingSpinner", AddToEndSingleStrategy::class.java) {
        override fun apply(view: PremiumSubscriptionView) = view.hideDemoAdLoadingSpinner()
    }

    inner class OpenBotDialogScreenCommand(val botUsername: String, val openSuffix: String) : ViewCommand<PremiumSubscriptionView>("openBotDialogScreen", OneExecutionStateStrategy::class.java) {
        override fun apply(view: PremiumSubscriptionView) = view.openBotDialogScreen(botUsername, openSuffix)
    }

    /**
     * The URL is held only until the command has been delivered once.
     */
    inner class OpenWelcomeOfferUrlCommand(val url: String) : ViewCommand<PremiumSubscriptionView>("openWelcomeOfferUrl", OneExecutionStateStrategy::class.java) {
        override fun apply(view: PremiumSubscriptionView) = view.openWelcomeOfferUrl(url)
    }

    inner class ShowPurchaseSuccessBulletinCommand() : ViewCommand<PremiumSubscriptionView>("showPurchaseSuccessBulletin", OneExecutionStateStrategy::class.java) {
        override fun apply(view: PremiumSubscriptionView) = view.showPurchaseSuccessBulletin()
    }

    /**
     * Stores errorText, hasBotFallback and the nullable tier for a single delivery.
     */
    inner class ShowPurchaseErrorBulletinCommand(val errorText: String, val hasBotFallback: Boolean, val tier: PremiumPreviewFragment.SubscriptionTier?) : ViewCommand<PremiumSubscriptionView>("showPurchaseErrorBulletin", OneExecutionStateStrategy::class.java) {
        override fun apply(view: PremiumSubscriptionView) = view.showPurchaseErrorBulletin(errorText, hasBotFallback, tier)
    }

    inner class ShowCloseOfferConfirmationDialogCommand(val trialDays: Int?) : ViewCommand<PremiumSubscriptionView>("showCloseOfferConfirmationDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: PremiumSubscriptionView) = view.showCloseOfferConfirmationDialog(trialDays)
    }

    /**
     * The last command class; like most here, it is one-time.
     */
    inner class ShowPurchaseOfferConfirmationDialogCommand(val plan: PremiumPaymentPlan) : ViewCommand<PremiumSubscriptionView>("showPurchaseOfferConfirmationDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: PremiumSubscriptionView) = view.showPurchaseOfferConfirmationDialog(plan)
    }
}
