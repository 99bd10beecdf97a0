package com.dalsaLix.billing.domain.model.premium

import kotlinx.serialization.Serializable

/**
 * A product as the backend describes it: a store product, or a purchase through a bot.
 */
sealed class RemoteProductData {
    @Serializable
    data class Store(
        val productId: String,
        val offerId: String? = null,
        val basePlanId: String,
    ) : RemoteProductData()

    @Serializable
    data class Bot(
        val price: String,
        val currency: String,
        val bot: String? = null,
        val command: String? = null,
        val trialDays: Int? = null,
    ) : RemoteProductData()
}
