package com.dalsaLix.billing.domain.model.premium

// The welcome offer that the premium screen opens with:
// PremiumOfferHelper builds it, PremiumSubscriptionPresenter reads it.

/**
 * The discounted plan offered to a new user, and the yearly price of the shortest regular plan
 * that the discount is shown against (in micros).
 */
data class WelcomeOfferData(
    val offerPlan: PremiumPaymentPlan,
    val defaultYearlyPriceMicro: Long,
)
