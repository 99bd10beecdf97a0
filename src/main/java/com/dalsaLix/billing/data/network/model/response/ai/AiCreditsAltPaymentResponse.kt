package com.dalsaLix.billing.data.network.model.response.ai

import kotlinx.serialization.Serializable

/**
 * The bot that sells AI credits outside the store, and the command that opens its shop.
 */
@Serializable
class AiCreditsAltPaymentResponse(
    val botId: Long,
    val botUsername: String,
    val command: String,
)
