package com.dalsaLix.storage.domain.model.advertisement

import kotlinx.serialization.Serializable

/** A shown ad whose outcome (reward, close ...) is not reported yet; kept across restarts. */
@Serializable
data class PendingAdOutcome(
    val id: String,
    val placement: String,
    val provider: String,
    val shownAtEpochMs: Long,
    val sessionId: String,
    val adSource: String,
)
