/*
 * Turns a stored ad provider state into a verdict label and hour counts for reporting. resolve
 * returns "absent", "never", "ok" or a mapped error label. The hour helpers return -1 for
 * timestamps that were never set.
 */
package com.dalsaLix.storage.data.network.monitor

import com.dalsaLix.storage.domain.model.advertisement.AdErrorClass
import com.dalsaLix.storage.domain.model.advertisement.AdsProvider
import com.dalsaLix.storage.domain.model.nethealth.NetHealthAdsProviderState

object NetHealthAdsStateResolver {

    val REPORTED_PROVIDERS = listOf(
        "yandex",
        "applovin",
        AdsProvider.AdsProviderRemote.rawName,
        AdsProvider.AdsProviderCas.rawName,
    )

    fun resolve(state: NetHealthAdsProviderState?, present: Boolean): String = when {
        !present -> "absent"
        // Both timestamps at zero means nothing was ever recorded.
        state == null || (state.lastSuccessTime == 0L && state.lastErrorTime == 0L) -> "never"
        // A tie between success and error time counts as ok.
        state.lastSuccessTime >= state.lastErrorTime -> "ok"
        else -> mapErrorClass(state.lastErrorClass)
    }

    fun shownTotal(state: NetHealthAdsProviderState?): Int = state?.shownTotal ?: 0

    fun hoursSinceSuccess(state: NetHealthAdsProviderState?, now: Long) =
        hoursSince(state?.lastSuccessTime ?: 0L, now)

    fun hoursSinceShown(state: NetHealthAdsProviderState?, now: Long) =
        hoursSince(state?.lastShownTime ?: 0L, now)

    /**
     * Returns the most recent showing across all providers, ignoring those never shown; returns -1
     * if none was shown.
     */
    fun hoursSinceAnyShown(states: Map<String, NetHealthAdsProviderState>, now: Long): Int =
        states.values
            .map { hoursSinceShown(it, now) }
            .filter { it >= 0 }
            .minOrNull() ?: -1

    // Returns -1 when the timestamp was never set
    private fun hoursSince(since: Long, now: Long): Int {
        if (since <= 0) return -1
        // Whole hours rounded down: a gap of 7,200,000 ms gives 2. A timestamp in the future gives
        // 0.
        return ((now - since).coerceAtLeast(0L) / 3_600_000L).toInt()
    }

    /**
     * Null or unrecognised error names give "unknown"; backend and client-timeout errors are
     * renamed.
     */
    private fun mapErrorClass(errorClass: String?) = when (errorClass) {
        AdErrorClass.NETWORK.rawName -> AdErrorClass.NETWORK.rawName
        AdErrorClass.NO_FILL.rawName -> AdErrorClass.NO_FILL.rawName
        AdErrorClass.CONFIG.rawName -> AdErrorClass.CONFIG.rawName
        AdErrorClass.BACKEND.rawName -> "backend"
        AdErrorClass.CLIENT_TIMEOUT.rawName -> "timeout"
        else -> "unknown"
    }
}
