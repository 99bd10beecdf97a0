package com.dalsaLix.storage.domain.model.ai

/**
 * @param premiumDailyFreeCreditsAmount The amount of free credits that premium users receive daily.
 */
class AiEconomyData(
    val premiumDailyFreeCreditsAmount: Float,
    val summaryLimits: AiFeatureRequestLimitsData,
    val visionLimits: AiFeatureRequestLimitsData,
    val voiceToTextLimits: AiFeatureRequestLimitsData,
    val textToSpeechLimits: AiFeatureRequestLimitsData
)
