/*
 * Runs a provider waterfall over a shared AdsProvidersV2State and keeps no state of its own. A new
 * config signature clears the tallies and pauses. Before each attempt, prepareAttempt ends the
 * circle when it times out or every non-exempt provider has reached its limit, then returns the
 * providers that may be tried. Load errors pause a provider after repeated failures, and
 * impressions add to per-provider tallies. These results go back into the same state, which the
 * next prepareAttempt reads.
 */
package com.dalsaLix.manager.ads.waterfall

import com.dalsaLix.storage.domain.model.advertisement.AdsProvider
import java.util.concurrent.TimeUnit

internal object AdsProvidersV2Engine {

    fun syncConfigIfNeeded(
        config: AdsProvidersV2Config,
        state: AdsProvidersV2State,
    ): Boolean {
        // A matching signature keeps all tallies and pauses; any other signature wipes both and
        // returns true.
        if (state.signature == config.signature) return false
        state.signature = config.signature
        state.resetViewsInCircle()
        state.resetDeadState()
        return true
    }

    fun normalizeDeadState(
        config: AdsProvidersV2Config,
        state: AdsProvidersV2State,
        nowMs: Long,
    ) {
        config.providers.forEach { item ->
            val providerState = state.forProvider(item.provider)
            // A pausedUntilMs of 0 means not paused; an elapsed pause is cleared along with its
            // error count, e.g. pausedUntilMs 5000 at nowMs 5000 is cleared.
            if (providerState.pausedUntilMs > 0L && nowMs >= providerState.pausedUntilMs) {
                providerState.pausedUntilMs = 0L
                providerState.deadAttempts = 0
            }
        }
    }

    fun prepareAttempt(
        config: AdsProvidersV2Config,
        state: AdsProvidersV2State,
        nowMs: Long,
        ceilingExemptProviders: Set<AdsProvider>,
        circleMaxDurationMs: Long,
    ): PrepareAttemptResult {
        if (config.providers.isEmpty()) {
            return PrepareAttemptResult(
                eligibleProviders = emptyList(),
                isCircleReset = false,
            )
        }

        // Paused providers never enter the attempt order.
        val activeProviders = config.providers.filterNot { item ->
            isProviderPaused(item.provider, state, nowMs)
        }
        if (activeProviders.isEmpty()) {
            return PrepareAttemptResult(
                eligibleProviders = emptyList(),
                isCircleReset = false,
            )
        }

        // A zero or negative max disables the timeout, and a zero start means no view has been
        // counted yet; e.g. start 1000, max 600000, now 601000 gives true.
        val durationExpired = circleMaxDurationMs > 0L &&
            state.circleStartedAtMs > 0L &&
            nowMs - state.circleStartedAtMs >= circleMaxDurationMs

        // Exempt providers never count toward the count ceiling: a config with only exempt
        // providers never reaches the ceiling at all, so the circle only resets via the time
        // bound above. Otherwise the ceiling is reached once every non-exempt provider's tally
        // hits its limit.
        val nonExemptProviders = activeProviders.filter { it.provider !in ceilingExemptProviders }
        val ceilingReached = if (nonExemptProviders.isEmpty()) {
            durationExpired
        } else {
            val allNonExemptExhausted = nonExemptProviders.all { providerConfig ->
                state.forProvider(providerConfig.provider).isExhausted(providerConfig.limit)
            }
            durationExpired || allNonExemptExhausted
        }
        if (ceilingReached) {
            // Tallies reset where the circle ends; resetViewsInCircle also clears the circle start time.
            state.resetViewsInCircle()
        }

        // Attempt order: non-paused providers that are either ceiling-exempt or still under
        // their own limit.
        val activeOrder = config.providers
            .filter { providerConfig ->
                val paused = isProviderPaused(providerConfig.provider, state, nowMs)
                if (paused) {
                    false
                } else if (providerConfig.provider in ceilingExemptProviders) {
                    true
                } else {
                    !state.forProvider(providerConfig.provider).isExhausted(providerConfig.limit)
                }
            }
            .map { it.provider }

        // The order follows config.providers and is built after any reset, so a reset lets
        // exhausted providers back in; isCircleStale reports only the timeout part of the reset.
        return PrepareAttemptResult(
            eligibleProviders = ArrayList(activeOrder),
            isCircleReset = ceilingReached,
            isCircleStale = durationExpired,
        )
    }

    fun onLoadError(
        provider: AdsProvider,
        state: AdsProvidersV2State,
        nowMs: Long,
        deadAttemptsLimit: Int,
        deadPauseMinutes: Int,
    ) {
        val providerState = state.forProvider(provider)
        providerState.deadAttempts += 1

        // A limit below 1 is treated as 1, so then every error pauses the provider.
        val limit = deadAttemptsLimit.coerceAtLeast(1)
        // A pause length of zero or less disables pausing, and errors keep counting without being
        // reset.
        if (deadPauseMinutes <= 0 || providerState.deadAttempts < limit) return

        providerState.deadAttempts = 0
        // Pausing clears the error count; e.g. limit 3 and 5 minutes, third error at nowMs 0 sets
        // pausedUntilMs to 300000.
        providerState.pausedUntilMs = nowMs + TimeUnit.MINUTES.toMillis(deadPauseMinutes.toLong())
    }

    fun onLoadSuccess(
        provider: AdsProvider,
        state: AdsProvidersV2State,
    ) {
        // A success ends the run of errors but leaves an active pause in place.
        state.forProvider(provider).deadAttempts = 0
    }

    fun onImpression(
        provider: AdsProvider,
        config: AdsProvidersV2Config,
        state: AdsProvidersV2State,
        nowMs: Long,
    ): ImpressionResult? {
        // A provider missing from the config returns null and changes nothing.
        val providerConfig = config.providers.firstOrNull { it.provider == provider } ?: return null
        val limit = providerConfig.limit
        val providerState = state.forProvider(provider)
        val wasExhausted = providerState.isExhausted(limit)

        // The tally is capped at the limit, so views while exhausted don't push it higher.
        providerState.viewsInCircle = (providerState.viewsInCircle + 1).coerceAtMost(limit)
        // The circle clock starts with the first counted view and ends with the tally reset.
        if (state.circleStartedAtMs == 0L) {
            state.circleStartedAtMs = nowMs
        }

        // True only on the view that first reaches the limit, e.g. limit 3 going from 2 to 3.
        val switched = !wasExhausted && providerState.isExhausted(limit)
        return ImpressionResult(
            switched = switched,
            viewsInCircle = providerState.viewsInCircle,
            limit = limit,
        )
    }

    private fun isProviderPaused(
        provider: AdsProvider,
        state: AdsProvidersV2State,
        nowMs: Long,
    ): Boolean {
        val providerState = state.forProvider(provider)
        return providerState.pausedUntilMs > 0L && nowMs < providerState.pausedUntilMs
    }
}
