package com.dalsaLix.storage.domain.model.analytics

import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

/**
 * One run of the ads, from their start to their stop: its id goes with each shown ad's outcome,
 * and impressions are numbered within it from 1.
 */
object AdsAnalyticsSession {
    @Volatile
    var sessionId: String = UUID.randomUUID().toString()
        private set

    private val impressionIndex = AtomicInteger(0)

    /** A new session: a new id, and impressions count from 1 again. */
    fun renew() {
        sessionId = UUID.randomUUID().toString()
        impressionIndex.set(0)
    }

    fun nextImpressionIndex(): Int = impressionIndex.incrementAndGet()
}
