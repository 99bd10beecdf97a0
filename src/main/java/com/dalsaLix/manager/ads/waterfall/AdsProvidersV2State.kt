/*
 * Holds the mutable waterfall state that the engine reads and writes: the config signature, one
 * counter record each for the CAS and remote providers, and the circle start time. Backfill has no
 * record.
 */
package com.dalsaLix.manager.ads.waterfall

import com.dalsaLix.storage.domain.model.advertisement.AdsProvider

internal class AdsProvidersV2State(
    var signature: String = "",
    var lastSuccessfulProviderRaw: String = "",
    val cas: AdsProvidersV2ProviderState = AdsProvidersV2ProviderState(),
    val own: AdsProvidersV2ProviderState = AdsProvidersV2ProviderState(),
) {
    // When the current provider circle started, in ms. Zeroed whenever the tallies reset
    // (see resetViewsInCircle); the tally reset is the circle's end.
    var circleStartedAtMs: Long = 0L

    fun forProvider(provider: AdsProvider): AdsProvidersV2ProviderState {
        return when (provider) {
            AdsProvider.AdsProviderCas -> cas
            AdsProvider.AdsProviderRemote -> own
            // error throws IllegalStateException, so Backfill must stay out of any config handed
            // to the engine.
            AdsProvider.AdsProviderBackfill -> {
                error("Backfill provider does not use persisted waterfall state")
            }
        }
    }

    fun resetDeadState() {
        listOf(cas, own).forEach { providerState ->
            providerState.deadAttempts = 0
            providerState.pausedUntilMs = 0L
        }
    }

    fun resetViewsInCircle() {
        listOf(cas, own).forEach { providerState ->
            providerState.viewsInCircle = 0
        }
        circleStartedAtMs = 0L
    }
}
