/*
 * Extension mappers that copy backend AI credits responses into domain models field by field, with
 * no defaults or checks. The receiver type picks which overload runs. The economy mapper reuses
 * the limits mapper once for each AI feature.
 */
package com.dalsaLix.billing.data.mapper.ai

import com.dalsaLix.billing.data.network.model.response.ai.AiAdsStatusResponse
import com.dalsaLix.billing.data.network.model.response.ai.AiCreditsAltPaymentResponse
import com.dalsaLix.billing.data.network.model.response.ai.AiCreditsPurchaseOptionResponse
import com.dalsaLix.billing.data.network.model.response.ai.AiEconomyDataResponse
import com.dalsaLix.billing.data.network.model.response.ai.AiFeatureRequestLimitsResponse
import com.dalsaLix.billing.domain.model.ai.AiCreditsPurchaseOption
import com.dalsaLix.storage.domain.model.ai.AiAdsStatus
import com.dalsaLix.storage.domain.model.ai.AiCreditsAltPaymentData
import com.dalsaLix.storage.domain.model.ai.AiEconomyData
import com.dalsaLix.storage.domain.model.ai.AiFeatureRequestLimitsData

fun AiAdsStatusResponse.mapToDomain() = AiAdsStatus(canWatch = canWatch)

fun AiCreditsAltPaymentResponse.mapToDomain() = AiCreditsAltPaymentData(
    botId = botId,
    botUsername = botUsername,
    command = command,
)

/**
 * Unlike the other mappers here, this one yields a billing domain model; credits stays a Long.
 */
fun AiCreditsPurchaseOptionResponse.mapToDomain() = AiCreditsPurchaseOption(
    productId = productId,
    credits = credits,
)

/**
 * Each of the four feature limits goes through the limits mapper below, so a change to
 * AiFeatureRequestLimitsData is made in one place.
 */
fun AiEconomyDataResponse.mapToDomain() = AiEconomyData(
    premiumDailyFreeCreditsAmount = premiumDailyFreeCreditsAmount,
    summaryLimits = summaryLimits.mapToDomain(),
    visionLimits = visionLimits.mapToDomain(),
    voiceToTextLimits = voiceToTextLimits.mapToDomain(),
    textToSpeechLimits = textToSpeechLimits.mapToDomain(),
)

fun AiFeatureRequestLimitsResponse.mapToDomain() = AiFeatureRequestLimitsData(
    defaultCount = defaultCount,
    premiumCount = premiumCount,
)
