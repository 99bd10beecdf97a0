/*
 * Describes a premium plan that can be offered through a store product, a bot product, or both.
 */
package com.dalsaLix.billing.domain.model.premium

import com.dalsaLix.billing.domain.model.BillingProduct

data class PremiumPaymentPlan(
    val duration: String,
    val monthsCount: Int,
    val storeProduct: BillingProduct.Store?,
    val botProduct: BillingProduct.Bot?
) {

    /**
     * The store product wins when both are set; this is null when neither is.
     */
    val availableProduct: BillingProduct? get() = storeProduct ?: botProduct

    val availablePriceMicro: Long? get() = availableProduct?.priceMicro

    val trialDaysCount: Int
        get() {
            // Yields -1 when there is no product, or when the store product is not a subscription.
            return when (val product = availableProduct) {
                is BillingProduct.Bot -> product.trialDaysCount
                is BillingProduct.Store.Subscription -> product.trialDaysCount
                else -> -1
            }
        }
}
