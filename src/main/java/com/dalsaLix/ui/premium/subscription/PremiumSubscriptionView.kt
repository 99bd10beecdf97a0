/*
 * Declares the paywall commands for Moxy. Methods marked AddToEndSingle keep their latest call, so
 * a re-created view is redrawn with the plans, button state and texts. OneExecution methods
 * (bulletins, dialogs, bot or offer navigation, closing the demo flow) are delivered to a view
 * once and are not replayed.
 */
package com.dalsaLix.ui.premium.subscription

import android.text.SpannableString
import com.dalsaLix.billing.domain.model.premium.PremiumPaymentPlan
import com.dalsaLix.model.premium.PremiumSubscribeButtonState
import com.dalsaLix.ui.base.mvp.base.BaseView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution
import org.telegram.ui.PremiumPreviewFragment

/**
 * What the subscription presenter asks of the paywall.
 */
interface PremiumSubscriptionView : BaseView {

    @AddToEndSingle
    fun renderPremiumPlans(liteTiers: List<@JvmSuppressWildcards PremiumPreviewFragment.SubscriptionTier>, premiumTiers: List<@JvmSuppressWildcards PremiumPreviewFragment.SubscriptionTier>)

    @AddToEndSingle
    fun renderButtonState(state: PremiumSubscribeButtonState)

    @AddToEndSingle
    fun renderScreenData(premiumSubtitleText: String, premiumStatusSpannableText: SpannableString, liteSubtitleText: String, liteStatusSpannableText: SpannableString)

    @OneExecution
    fun showDemoErrorBulletin(errorText: String)

    @OneExecution
    fun closeDemoFlow(withSuccess: Boolean)

    @OneExecution
    fun closeDemoFlowWithAdError(errorText: String)

    /**
     * Show and hide are separate commands, and each keeps only its own latest call. After show and
     * then hide, both stay queued, so a view attached later replays them in that order and ends
     * with the spinner hidden.
     */
    @AddToEndSingle
    fun showDemoAdLoadingSpinner()

    @AddToEndSingle
    fun hideDemoAdLoadingSpinner()

    @OneExecution
    fun openBotDialogScreen(botUsername: String, openSuffix: String)

    @OneExecution
    fun openWelcomeOfferUrl(url: String)

    @OneExecution
    fun showPurchaseSuccessBulletin()

    @OneExecution
    fun showPurchaseErrorBulletin(errorText: String, hasBotFallback: Boolean, tier: PremiumPreviewFragment.SubscriptionTier?)

    @OneExecution
    fun showCloseOfferConfirmationDialog(trialDays: Int?)

    @OneExecution
    fun showPurchaseOfferConfirmationDialog(plan: PremiumPaymentPlan)
}
