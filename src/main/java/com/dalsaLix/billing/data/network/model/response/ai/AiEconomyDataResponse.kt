package com.dalsaLix.billing.data.network.model.response.ai

import kotlinx.serialization.Serializable

/**
 * The free daily credits of premium accounts, and each AI feature's request limits.
 */
@Serializable
class AiEconomyDataResponse(
    val premiumDailyFreeCreditsAmount: Float,
    val summaryLimits: AiFeatureRequestLimitsResponse,
    val visionLimits: AiFeatureRequestLimitsResponse,
    val voiceToTextLimits: AiFeatureRequestLimitsResponse,
    val textToSpeechLimits: AiFeatureRequestLimitsResponse,
)

@Serializable
class AiFeatureRequestLimitsResponse(
    val defaultCount: Int,
    val premiumCount: Int,
)
