/*
 * Serializable body of premium/submitGift: the recipient's id and the purchase.
 */
package com.dalsaLix.billing.data.network.model.request

import kotlinx.serialization.Serializable

@Serializable
data class CheckGiftRequest(
    val userId: String,
    val purchase: PurchaseRequest,
)
