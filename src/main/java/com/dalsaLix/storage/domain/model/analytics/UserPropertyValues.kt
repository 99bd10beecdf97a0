package com.dalsaLix.storage.domain.model.analytics

import com.dalsaLix.storage.domain.model.premium.PremiumStatusTier

/**
 * Turns raw state into user-property values.
 */
object UserPropertyValues {
    fun premiumTier(tier: PremiumStatusTier): String =
        when (tier) {
            PremiumStatusTier.NONE -> "free"
            PremiumStatusTier.PREMIUM -> "premium"
            PremiumStatusTier.LITE -> "lite"
        }

    /**
     * A premium user is `ad_free`; a free user gets the decision's value, or `not_asked`
     * when there is none.
     */
    fun adConsent(
        tier: PremiumStatusTier,
        decision: AdConsentDecision?,
    ): String =
        if (tier != PremiumStatusTier.NONE) {
            "ad_free"
        } else {
            // Reached only for NONE; LITE also gets "ad_free" above.
            decision?.value ?: "not_asked"
        }

    /**
     * Buckets the account age given in days.
     */
    fun telegramAccountAgeBucket(ageDays: Long): String =
        when {
            // Only this bound is exclusive: 7 and 30 days are "7_30d", 365 is "181_365d", 1095 is
            // "1_3y". Negative ages give "lt_7d".
            ageDays < 7L -> "lt_7d"
            ageDays <= 30L -> "7_30d"
            ageDays <= 180L -> "31_180d"
            ageDays <= 365L -> "181_365d"
            ageDays <= 365L * 3L -> "1_3y"
            else -> "gt_3y"
        }

    /**
     * Truncates the code to 36 characters; an empty code becomes `none`.
     */
    fun referralCode(code: String): String = code.take(36).ifEmpty { "none" }
}
