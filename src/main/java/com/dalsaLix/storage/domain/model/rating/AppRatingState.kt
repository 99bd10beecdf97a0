/*
 * An immutable, serializable snapshot of rating-prompt progress whose Long time fields and Int
 * counters all default to zero.
 */
package com.dalsaLix.storage.domain.model.rating

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates the serializer, and because every property has a default,
 * decoding input that lacks a field yields zero for it.
 */
@Serializable
data class AppRatingState(
    val anchorTime: Long = 0L,
    val promptStep: Int = 0,
    val promptStepDoneTime: Long = 0L,
    val positiveTime: Long = 0L,
    val followupCycle: Int = 0,
    val followupIndex: Int = 0,
    val followupFailures: Int = 0,
    val followupLastTryTime: Long = 0L,
    val resetGeneration: Int = 0,
)
