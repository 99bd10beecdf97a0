/*
 * Pairs a Store product with per-purchase data: an optional old purchase token for Subscription,
 * or a recipient user id defaulting to -1 for OneTimePurchase.
 */
package com.dalsaLix.billing.domain.model

sealed class PurchaseData {
    abstract val product: BillingProduct.Store

    data class Subscription(
        override val product: BillingProduct.Store.Subscription,
        val oldPurchaseToken: String? = null,
    ) : PurchaseData()

    data class OneTimePurchase(
        override val product: BillingProduct.Store.OneTimePurchase,
        val recipientUserId: Long = -1,
    ) : PurchaseData()
}
