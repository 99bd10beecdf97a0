package com.dalsaLix.storage.domain.model.analytics

/**
 * Frequency facts for one impression.
 */
data class AdImpressionCounters(
    val rank: Int,
    /** Null when this is the first impression tracked. */
    val timeSincePrevMs: Long?,
    val sessionIndex: Int,
    val creativeRepeat: Int?,
)
