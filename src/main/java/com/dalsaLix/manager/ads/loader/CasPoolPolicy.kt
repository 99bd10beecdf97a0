package com.dalsaLix.manager.ads.loader

import kotlin.math.min

/** Pure cadence decisions for the Cas own-ad warm pool. */
internal object CasPoolPolicy {

    /** Requests one schedule trip may start; never negative. */
    fun requestsToStart(
        poolLimit: Int,
        poolCapacity: Int,
        inFlight: Int,
        reserved: Int,
    ): Int = min(poolLimit - inFlight - reserved, poolCapacity - reserved).coerceAtLeast(0)

    /** Backoff after consecutive errors: first retry 15 s, doubling, capped at 3 min. */
    fun backoffMs(consecutiveErrors: Int): Long =
        (15_000L shl (consecutiveErrors - 1).coerceIn(0, 10))
            .coerceAtMost(180_000L)
}
