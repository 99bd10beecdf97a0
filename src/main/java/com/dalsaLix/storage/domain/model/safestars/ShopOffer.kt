package com.dalsaLix.storage.domain.model.safestars

/** One buyable product offer with its price in minor USD units. */
data class ShopOffer(
    val product: SafeStarsProduct,
    val months: Int?,
    val starsAmount: Long?,
    val priceUsdMinor: Long,
)
