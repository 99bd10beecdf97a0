package com.dalsaLix.storage.domain.model.ai

/** How many requests of one AI feature a day a free and a premium user may make. */
data class AiFeatureRequestLimitsData(
    val defaultCount: Int,
    val premiumCount: Int,
)
