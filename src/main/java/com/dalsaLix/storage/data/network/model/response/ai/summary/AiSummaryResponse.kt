package com.dalsaLix.storage.data.network.model.response.ai.summary

import kotlinx.serialization.Serializable

/** The summary, and the AI credits it cost. */
@Serializable
data class AiSummaryResponse(
    val summary: String,
    val credits: Float = 0f,
)
