package com.dalsaLix.billing.domain.model.premium

// Added by helper "mvp" (no file held it): the welcome offer that the premium screen opens with,
// written from PremiumOfferHelper (which builds it), PremiumSubscriptionPresenter (which reads it)
// and the premium screen's DI entry.

/**
 * The discounted plan offered to a new user, and the yearly price of the shortest regular plan
 * that the discount is shown against (in micros).
 */
data class WelcomeOfferData(
    val offerPlan: PremiumPaymentPlan,
    val defaultYearlyPriceMicro: Long,
)
