package com.dalsaLix.billing.domain.model.premium

/**
 * A premium period the backend sells, with the offers that carry it (one per platform).
 */
data class SubscriptionPurchaseOption(
    val duration: String,
    val days: Int,
    val offers: List<SubscriptionPurchaseOffer>,
)

/**
 * One platform's products for a period: the subscription, and the gift when it can be gifted.
 */
data class SubscriptionPurchaseOffer(
    val subscription: RemoteProductData,
    val gift: RemoteProductData?,
)
