package com.dalsaLix.manager.premium

import com.dalsaLix.billing.domain.model.BillingProduct
import com.dalsaLix.billing.domain.model.PurchaseData
import com.dalsaLix.billing.domain.model.PurchaseResult
import com.dalsaLix.billing.domain.model.premium.PremiumPaymentPlan
import com.dalsaLix.storage.common.AppConfiguration
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.utils.helper.ForkPremiumHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import org.telegram.messenger.MessagesController
import org.telegram.messenger.UserConfig
import org.telegram.tgnet.TLRPC
import org.telegram.ui.LaunchActivity

/**
 * Gifting fork premium to another user (GiftForkPremiumPresenter's two paths): a one-time store
 * purchase for that user, which the billing manager submits to the backend as a gift, or the
 * premium bot, started with the plan's command and the recipient's id.
 */
object GiftForkPremiumManager {

    /** A plan the store can't sell goes to the bot; the callback runs once the store reports the purchase. */
    @JvmStatic
    fun startPremiumGiftPurchaseFlow(plan: PremiumPaymentPlan?, user: TLRPC.User, onPurchased: () -> Unit) {
        when (val product = plan?.availableProduct) {
            is BillingProduct.Store.OneTimePurchase ->
                ForkPremiumHelper.startStoreBillingFlow(LaunchActivity.instance, PurchaseData.OneTimePurchase(product, user.id))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ result -> if (result is PurchaseResult.Success) onPurchased() }, ::timberErr)
            is BillingProduct.Bot -> startGiftBotFlow(plan, user)
            else -> Unit
        }
    }

    @JvmStatic
    fun startGiftBotFlow(plan: PremiumPaymentPlan?, user: TLRPC.User) {
        val fragment = LaunchActivity.getLastFragment() ?: return
        val username = plan?.botProduct?.username ?: AppConfiguration.Bots.getPremiumBotUsername()
        val command = plan?.botProduct?.command ?: "/start gift"
        MessagesController.getInstance(UserConfig.selectedAccount)
            .openByUserNameWithStartCommand(username, fragment, null, "$command ${user.id}")
    }
}
