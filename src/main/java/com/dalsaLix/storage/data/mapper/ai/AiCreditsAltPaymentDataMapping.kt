/*
 * Converts alternative-payment bot settings between the stored preference entity and the domain
 * model, copying botId, botUsername and command unchanged in both directions.
 */
package com.dalsaLix.storage.data.mapper.ai

import com.dalsaLix.storage.data.locale.prefs.model.ai.AiCreditsAltPaymentPrefEntity
import com.dalsaLix.storage.domain.model.ai.AiCreditsAltPaymentData

fun AiCreditsAltPaymentPrefEntity.mapToDomain(): AiCreditsAltPaymentData {
    return AiCreditsAltPaymentData(
        botId = botId,
        botUsername = botUsername,
        command = command,
    )
}

fun AiCreditsAltPaymentData.mapToPrefEntity(): AiCreditsAltPaymentPrefEntity {
    return AiCreditsAltPaymentPrefEntity(
        botId = botId,
        botUsername = botUsername,
        command = command,
    )
}
