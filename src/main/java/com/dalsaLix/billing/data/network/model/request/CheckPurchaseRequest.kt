/*
 * Serializable body of both purchase submits, for premium and for AI credits.
 */
package com.dalsaLix.billing.data.network.model.request

import kotlinx.serialization.Serializable

@Serializable
data class CheckPurchaseRequest(
    val purchase: PurchaseRequest,
)
