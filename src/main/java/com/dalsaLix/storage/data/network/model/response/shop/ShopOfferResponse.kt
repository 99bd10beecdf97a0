/*
 * Serializable shop offer payload; every property has a default, so kotlinx.serialization can
 * decode it when a property is absent.
 */
package com.dalsaLix.storage.data.network.model.response.shop

import kotlinx.serialization.Serializable

@Serializable
class ShopOfferResponse(
    val product: String = "",
    val months: Int? = null,
    val amount: Long? = null,
    val usd: Double = 0.0,
)
