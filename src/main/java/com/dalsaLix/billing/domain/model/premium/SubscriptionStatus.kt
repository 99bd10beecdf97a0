package com.dalsaLix.billing.domain.model.premium

import com.dalsaLix.storage.domain.model.premium.PremiumStatusTier

/**
 * The account's subscription as the backend reports it; untilDate is an ISO date.
 */
data class SubscriptionStatus(
    val tier: PremiumStatusTier,
    val isGift: Boolean?,
    val untilDate: String?,
    val platform: PurchaseProductPlatform,
)
