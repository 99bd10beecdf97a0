package com.dalsaLix.storage.domain.model.safestars

/**
 * A SafeStars subscription: whether it recurs, when it ends, and where to manage it.
 */
data class ShopSubscription(
    val recurring: Boolean,
    val untilSeconds: Long,
    val manageUrl: String,
    val botUsername: String,
)
