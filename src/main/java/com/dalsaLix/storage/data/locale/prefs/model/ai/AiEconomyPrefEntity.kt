/*
 * Serializable record of a Float premium daily free credits amount and request limits for summary,
 * vision, voice-to-text and text-to-speech.
 */
package com.dalsaLix.storage.data.locale.prefs.model.ai

import kotlinx.serialization.Serializable

@Serializable
data class AiEconomyPrefEntity(
    val premiumDailyFreeCreditsAmount: Float,
    val summaryLimits: AiFeatureRequestLimitsPrefEntity,
    val visionLimits: AiFeatureRequestLimitsPrefEntity,
    val voiceToTextLimits: AiFeatureRequestLimitsPrefEntity,
    val textToSpeechLimits: AiFeatureRequestLimitsPrefEntity,
)
