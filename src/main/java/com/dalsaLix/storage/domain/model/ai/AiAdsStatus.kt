package com.dalsaLix.storage.domain.model.ai

// Added by helper "ads" (no file held it): the AI-credits ads status that
// AiRewardedPlacementStrategy checks before a rewarded flow, with the one field it reads.

/** Whether the backend lets the user watch another ad for AI credits now. */
data class AiAdsStatus(
    val canWatch: Boolean,
)
