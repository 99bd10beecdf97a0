package com.dalsaLix.storage.domain.model.ai

/**
 * Whether the account may watch a rewarded ad for AI credits now (written for the billing
 * mappers and the rewarded-ads precheck, which read it; the first commit has no copy).
 */
data class AiAdsStatus(
    val canWatch: Boolean,
)
