/*
 * Converts the AI credits economy settings between the stored preference entities and the domain
 * models. The outer mapping copies the premium daily free credit amount. It hands each of the four
 * per-feature limit objects to the nested limits mapping, which copies the default and premium
 * counts. The two directions mirror each other field for field.
 */
package com.dalsaLix.storage.data.mapper.ai

import com.dalsaLix.storage.data.locale.prefs.model.ai.AiEconomyPrefEntity
import com.dalsaLix.storage.data.locale.prefs.model.ai.AiFeatureRequestLimitsPrefEntity
import com.dalsaLix.storage.domain.model.ai.AiEconomyData
import com.dalsaLix.storage.domain.model.ai.AiFeatureRequestLimitsData

/**
 * Each of the summary, vision, voice-to-text and text-to-speech limits goes through the
 * AiFeatureRequestLimitsPrefEntity mapping below.
 */
fun AiEconomyPrefEntity.mapToDomain(): AiEconomyData {
    return AiEconomyData(
        premiumDailyFreeCreditsAmount = premiumDailyFreeCreditsAmount,
        summaryLimits = summaryLimits.mapToDomain(),
        visionLimits = visionLimits.mapToDomain(),
        voiceToTextLimits = voiceToTextLimits.mapToDomain(),
        textToSpeechLimits = textToSpeechLimits.mapToDomain(),
    )
}

fun AiFeatureRequestLimitsPrefEntity.mapToDomain(): AiFeatureRequestLimitsData {
    return AiFeatureRequestLimitsData(
        defaultCount = defaultCount,
        premiumCount = premiumCount,
    )
}

/**
 * The inverse of the mapping above, so an entity that is mapped to domain and back keeps the same
 * field values.
 */
fun AiEconomyData.mapToPrefEntity(): AiEconomyPrefEntity {
    return AiEconomyPrefEntity(
        premiumDailyFreeCreditsAmount = premiumDailyFreeCreditsAmount,
        summaryLimits = summaryLimits.mapToPrefEntity(),
        visionLimits = visionLimits.mapToPrefEntity(),
        voiceToTextLimits = voiceToTextLimits.mapToPrefEntity(),
        textToSpeechLimits = textToSpeechLimits.mapToPrefEntity(),
    )
}

fun AiFeatureRequestLimitsData.mapToPrefEntity(): AiFeatureRequestLimitsPrefEntity {
    return AiFeatureRequestLimitsPrefEntity(
        defaultCount = defaultCount,
        premiumCount = premiumCount,
    )
}
