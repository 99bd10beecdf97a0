/*
 * Declares what the gift user selector screen can show: loading state, an error message, or one
 * user with gift tiers and payment plans.
 */
package com.dalsaLix.ui.premium.gift.user

import com.dalsaLix.billing.domain.model.premium.PremiumPaymentPlan
import com.dalsaLix.ui.base.mvp.base.BaseView
import org.telegram.tgnet.TLRPC

interface GiftForkUserSelectorView : BaseView {

    fun showLoading(isLoading: Boolean)

    fun showError(message: String)

    fun showGiftForUser(
        user: TLRPC.User,
        tiers: List<TLRPC.TL_premiumGiftCodeOption>,
        paymentPlans: List<PremiumPaymentPlan>
    )
}
