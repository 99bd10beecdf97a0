package com.dalsaLix.storage.domain.model.ai

/** The bot that sells AI credits outside the store, and the command that starts a purchase. */
data class AiCreditsAltPaymentData(
    val botId: Long,
    val botUsername: String,
    val command: String,
)
