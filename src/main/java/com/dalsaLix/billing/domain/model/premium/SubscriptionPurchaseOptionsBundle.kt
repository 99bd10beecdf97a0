package com.dalsaLix.billing.domain.model.premium

/**
 * The premium and the lite subscription periods on sale.
 */
data class SubscriptionPurchaseOptionsBundle(
    val mainOptions: List<SubscriptionPurchaseOption>,
    val liteOptions: List<SubscriptionPurchaseOption>,
) {
    val premium: List<SubscriptionPurchaseOption> get() = mainOptions
    val lite: List<SubscriptionPurchaseOption> get() = liteOptions
}
