package com.dalsaLix.storage.domain.model.connection

import kotlinx.serialization.Serializable

/**
 * With day defaulting to -1, a first interval on a later day starts a fresh per-day counter.
 */
@Serializable
data class TunnelUsage(
    /** Lifetime tunnelled milliseconds — the source of truth. */
    val totalMs: Long = 0L,
    /** Distinct 30+ minute days in which the tunnel was used — derived but cached. */
    val days: Int = 0,
    /** Epoch day of the day currently accumulating in [dayMs]. */
    val day: Long = -1L,
    /** Tunnelled milliseconds on [day] so far. */
    val dayMs: Long = 0L,
)
