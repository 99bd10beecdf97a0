/*
 * Counters for one provider: views this circle, consecutive load errors, pause end time.
 */
package com.dalsaLix.manager.ads.waterfall

internal data class AdsProvidersV2ProviderState(
    var viewsInCircle: Int = 0,
    var deadAttempts: Int = 0,
    var pausedUntilMs: Long = 0L,
) {
    fun isExhausted(limit: Int): Boolean = viewsInCircle >= limit
}
