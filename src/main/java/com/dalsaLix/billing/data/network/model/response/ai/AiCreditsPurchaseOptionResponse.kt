package com.dalsaLix.billing.data.network.model.response.ai

import kotlinx.serialization.Serializable

/**
 * A credit pack on sale: its store product and how many credits it gives.
 */
@Serializable
class AiCreditsPurchaseOptionResponse(
    val productId: String,
    val credits: Long,
)
