/*
 * Serializable request body describing a shop URL request by product, username, payment method,
 * gift flag and source.
 */
package com.dalsaLix.storage.data.network.model.request.shop

import kotlinx.serialization.Serializable

/**
 * Only amount and months default to null, so every other property must be supplied by the caller.
 */
@Serializable
class GetShopUrlRequest(
    private val product: String,
    private val username: String,
    private val method: String,
    private val gift: Boolean,
    private val amount: Long? = null,
    private val months: Int? = null,
    private val source: String
)
