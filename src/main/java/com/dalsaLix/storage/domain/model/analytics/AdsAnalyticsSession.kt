package com.dalsaLix.storage.domain.model.analytics

// The ads analytics session that AdsManager renews on
// start, AdsCache tags outcomes with and AdsImpressionCounters numbers impressions in.

import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

object AdsAnalyticsSession {

    @Volatile
    var sessionId: String = UUID.randomUUID().toString()
        private set

    private val impressionIndex = AtomicInteger(0)

    /** Starts a new session: a new id, and impressions counted from 1 again. */
    fun renew() {
        sessionId = UUID.randomUUID().toString()
        impressionIndex.set(0)
    }

    /** The 1-based index of the next impression in this session. */
    fun nextImpressionIndex(): Int = impressionIndex.incrementAndGet()
}
