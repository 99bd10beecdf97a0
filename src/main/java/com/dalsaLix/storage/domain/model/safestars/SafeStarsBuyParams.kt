package com.dalsaLix.storage.domain.model.safestars

/**
 * Parameters of a SafeStars purchase.
 */
data class SafeStarsBuyParams(
    val product: SafeStarsProduct,
    val username: String,
    val gift: Boolean,
    val amount: Long?,
    val months: Int?,
    val source: ShopSource,
)
