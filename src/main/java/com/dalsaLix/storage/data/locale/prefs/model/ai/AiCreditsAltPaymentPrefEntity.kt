/*
 * Serializable record pairing a bot's id and username with a command string.
 */
package com.dalsaLix.storage.data.locale.prefs.model.ai

import kotlinx.serialization.Serializable

@Serializable
data class AiCreditsAltPaymentPrefEntity(
    val botId: Long,
    val botUsername: String,
    val command: String,
)
