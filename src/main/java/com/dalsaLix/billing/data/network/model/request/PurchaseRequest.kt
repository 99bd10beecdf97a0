/*
 * A store purchase sent for confirmation: its transaction id and its product id.
 */
package com.dalsaLix.billing.data.network.model.request

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseRequest(
    val transactionId: String,
    val productId: String,
)
