/*
 * Picks the order in which ad providers are tried for one placement and keeps each provider's
 * counters and pauses in AdsPreferenceHelper between calls. Each public entry point follows the
 * same steps: it builds an AdsProvidersV2State from prefs, lets AdsProvidersV2Engine change it,
 * logs the before and after values, and writes it back. createAttemptState builds an ordered
 * provider list, and nextProvider steps through that list. onImpression, onLoadError and
 * onLoadSuccess feed view counts, dead attempts and pauses back into the stored state. Two
 * process-wide fields stop repeated analytics events for the same all-paused window and for pauses
 * inherited from an earlier run.
 */
package com.dalsaLix.manager.ads.waterfall

import com.dalsaLix.manager.ads.config.AdsConfig
import com.dalsaLix.manager.ads.reach.AdsReachAnalytics
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.model.advertisement.AdErrorClass
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.advertisement.AdsProvider
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.storage.AdsPreferenceHelper
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

object AdsProviderWaterfall {

    private val taggedTimber = TaggedTimber("Ads WATERFALL")
    /**
     * Source of attempt tokens; incrementAndGet makes the first token 1, and each later attempt in
     * the process gets a higher one.
     */
    private val attemptTokenSeq = AtomicLong(0L)
    /**
     * Error class that last started a pause for each provider, read only by reportAllPaused.
     * Entries are overwritten but never removed.
     */
    private val pauseErrorClasses = ConcurrentHashMap<AdsProvider, AdErrorClass>()

    /**
     * Earliest pause deadline that was last reported as all_paused. A new report is sent only when
     * this value changes.
     */
    @Volatile
    private var reportedAllPausedUntilMs: Long = 0L
    /**
     * Makes reportInheritedPauses do its work only on its first call in the process.
     */
    private val isInheritedPauseChecked = AtomicBoolean(false)

    /** Writes a debug line with the tag prefix; the message is built only when logs are enabled. */
    private inline fun logDebug(message: () -> String) {
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} ${message()}")
        }
    }

    /**
     * Returns null when no providers are configured, or when nothing is eligible and backfill
     * cannot serve. Otherwise it returns a new attempt with a fresh token, and the stored state
     * has already been updated.
     */
    fun createAttemptState(placement: AdPlacement, config: AdsConfig, prefs: AdsPreferenceHelper): WaterfallAttemptState? {
        val configV2 = AdsProvidersV2Config(
            signature = config.adsProvidersV2Raw,
            providers = config.adsProvidersV2
        )
        // This exits before prefs are read, so the stored state is left as it is.
        if (configV2.providers.isEmpty()) {
            logDebug {
                "WF2_ATTEMPT_EMPTY | placement=${placement.name}, signature=${configV2.signature}" +
                    ", pausedProviders=none, exhaustedProviders=none, circleReset=false, reason=no_configured_providers"
            }
            return null
        }

        val now = now()
        val state = readState(prefs)
        // Config sync runs before the pause snapshot and normalization, so both work on the state
        // that matches the current signature.
        syncConfigAndLog(configV2, state)

        // The deadlines are captured before normalizeDeadState, so logUnpausedProviders can
        // compare old and new values and log pauses that were cleared.
        val pausedUntilSnapshot = capturePausedUntilMap(configV2, state)
        AdsProvidersV2Engine.normalizeDeadState(configV2, state, now)
        logUnpausedProviders(configV2, pausedUntilSnapshot, state, now)

        val ceilingExemptProviders = ceilingExemptProviders(config)
        val circleMaxAgeMs = circleMaxAgeMs(config)
        val preparation = AdsProvidersV2Engine.prepareAttempt(
            config = configV2,
            state = state,
            nowMs = now,
            ceilingExemptProviders = ceilingExemptProviders,
            circleMaxDurationMs = circleMaxAgeMs
        )
        // The snapshot is built after prepareAttempt, so it sees any circle reset or other change
        // that prepareAttempt made.
        val snapshot = buildEligibilitySnapshot(configV2, state, now, ceilingExemptProviders)
        // State is saved even if the method then returns null, so normalization and preparation
        // are not lost.
        writeState(prefs, state)

        // Exhausted providers are still tried, but only after the eligible ones. Example: eligible
        // [Cas] and exhausted [Remote] give [Cas, Remote], and backfill is appended later.
        val eligibleProviders = preparation.eligibleProviders + snapshot.exhaustedProviders
        if (eligibleProviders.isEmpty()) {
            // All-paused is detected by comparing counts with the number of configured entries.
            if (snapshot.pausedProviders.size == configV2.providers.size) {
                reportAllPaused(snapshot.pausedProviders, state, now)
            }
            // When every configured provider is paused, the attempt holds backfill alone and its
            // third constructor argument is 0.
            if (snapshot.pausedProviders.size == configV2.providers.size &&
                !isProviderDebugBlocked(AdsProvider.AdsProviderBackfill, prefs)
            ) {
                val backfillProvider = AdsProvider.AdsProviderBackfill
                val attemptToken = attemptTokenSeq.incrementAndGet()
                logDebug {
                    "WF2_ALL_PAUSED_BACKFILL | placement=${placement.name}, token=$attemptToken" +
                        ", signature=${configV2.signature}" +
                        ", pausedProviders=${formatProviders(snapshot.pausedProviders)}" +
                        ", lastSuccessfulProviderRaw=${state.lastSuccessfulProviderRaw.ifEmpty { "none" }}"
                }
                return WaterfallAttemptState(placement, attemptToken, listOf(backfillProvider), 0, 0, 0)
            }
            logDebug { "createAttemptState() | no eligible providers | placement: $placement" }
            // This reason appears only in the log. The first branch must stay ahead of the plain
            // all_paused case.
            val reason = when {
                snapshot.pausedProviders.size == configV2.providers.size &&
                        isProviderDebugBlocked(AdsProvider.AdsProviderBackfill, prefs) -> {
                    "all_paused_backfill_blocked"
                }

                snapshot.pausedProviders.size == configV2.providers.size -> "all_paused"
                else -> "no_eligible_providers"
            }
            logDebug {
                "WF2_ATTEMPT_EMPTY | placement=${placement.name}, signature=${configV2.signature}" +
                    ", pausedProviders=${formatProviders(snapshot.pausedProviders)}" +
                    ", exhaustedProviders=${formatProviders(snapshot.exhaustedProviders)}" +
                    ", circleReset=${preparation.isCircleReset}, reason=$reason"
            }
            return null
        }

        // Backfill goes last, so it is offered only after every eligible or exhausted provider.
        val providers = buildList {
            addAll(eligibleProviders)
            if (!isProviderDebugBlocked(AdsProvider.AdsProviderBackfill, prefs)) {
                add(AdsProvider.AdsProviderBackfill)
            }
        }
        val attemptToken = attemptTokenSeq.incrementAndGet()
        logDebug {
            "WF2_ATTEMPT | placement=${placement.name}, token=$attemptToken, signature=${configV2.signature}" +
                ", eligibleProviders=${formatProviders(preparation.eligibleProviders)}" +
                ", finalProviders=${formatProviders(providers)}" +
                ", startProvider=${providers.firstOrNull()?.rawName ?: "none"}" +
                ", pausedProviders=${formatProviders(snapshot.pausedProviders)}" +
                ", exhaustedProviders=${formatProviders(snapshot.exhaustedProviders)}" +
                ", circleReset=${preparation.isCircleReset}" +
                ", circleStale=${preparation.isCircleStale}" +
                ", ceilingExempt=${formatProviders(ceilingExemptProviders.toList())}" +
                ", circleStartedAtMs=${state.circleStartedAtMs}"
        }
        // The third argument counts providers without backfill.
        return WaterfallAttemptState(placement, attemptToken, providers, eligibleProviders.size, 0, 0)
    }

    /**
     * Counts the step before checking it, so each of the list's N providers is offered at most
     * once per attempt, counting the starting one. Example with [Cas, Remote, Backfill] from index
     * 0: the first call gives index 1, the second gives index 2, and the third returns null. With
     * an empty list the call returns null before the modulo, so it never divides by zero.
     */
    fun nextProvider(attempt: WaterfallAttemptState): AdsProvider? {
        attempt.attemptedProvidersCount++
        if (attempt.attemptedProvidersCount >= attempt.providers.size) return null
        // The modulo wraps around to the start of the list when the attempt begins from a nonzero
        // index.
        attempt.currentProviderIndex = (attempt.currentProviderIndex + 1) % attempt.providers.size
        return attempt.currentProvider()
    }

    fun onImpression(
        provider: AdsProvider,
        placement: AdPlacement,
        config: AdsConfig,
        prefs: AdsPreferenceHelper,
        nowMs: Long = now()
    ): ProviderSwitchResult {
        // Backfill has no slot in the stored state, so its impressions are not counted.
        if (provider == AdsProvider.AdsProviderBackfill) {
            logDebug {
                "WF2_IMPRESSION_SKIPPED | provider=${provider.rawName}, placement=${placement.name}" +
                    ", reason=non_persisted_provider"
            }
            return ProviderSwitchResult(false)
        }

        val configV2 = AdsProvidersV2Config(
            signature = config.adsProvidersV2Raw,
            providers = config.adsProvidersV2
        )
        val state = readState(prefs)
        syncConfigAndLog(configV2, state)
        // The engine returns null for a provider that is not in the config. The state is then not
        // written, so a sync done just before stays unsaved.
        val result = AdsProvidersV2Engine.onImpression(provider, configV2, state, nowMs)
        if (result == null) {
            logDebug {
                "WF2_IMPRESSION_SKIPPED | provider=${provider.rawName}, placement=${placement.name}" +
                    ", reason=provider_not_in_config"
            }
            return ProviderSwitchResult(false)
        }
        writeState(prefs, state)
        logDebug {
            "WF2_IMPRESSION_STATE | provider=${provider.rawName}, placement=${placement.name}" +
                ", viewsInCircle=${result.viewsInCircle}, limit=${result.limit}, switched=${result.switched}"
        }
        return ProviderSwitchResult(
            switched = result.switched,
            provider = provider,
            viewsInCircle = result.viewsInCircle,
            limit = result.limit
        )
    }

    /**
     * The error class is not passed to the engine. It is used only for logging and pause
     * analytics.
     */
    fun onLoadError(
        provider: AdsProvider,
        config: AdsConfig,
        prefs: AdsPreferenceHelper,
        errorClass: AdErrorClass = AdErrorClass.UNKNOWN,
        nowMs: Long = now()
    ) {
        if (provider == AdsProvider.AdsProviderBackfill) {
            logDebug { "WF2_LOAD_ERROR_STATE_SKIPPED | provider=${provider.rawName}, reason=non_persisted_provider" }
            return
        }

        val configV2 = AdsProvidersV2Config(
            signature = config.adsProvidersV2Raw,
            providers = config.adsProvidersV2
        )
        val state = readState(prefs)
        syncConfigAndLog(configV2, state)
        val pausedUntilSnapshot = capturePausedUntilMap(configV2, state)
        // Normalizing first clears an expired pause, so this error is counted against fresh state
        // and can start a new pause.
        AdsProvidersV2Engine.normalizeDeadState(configV2, state, nowMs)
        logUnpausedProviders(configV2, pausedUntilSnapshot, state, nowMs)
        // Copied so the log and the pause check compare against values from before the engine
        // changed the provider's entry.
        val before = state.forProvider(provider).copy()
        // A config value of 0 or below acts as 1, so a single error can reach the threshold.
        val maxDeadAttempts = config.deadProviderAttempts.coerceAtLeast(1)
        AdsProvidersV2Engine.onLoadError(
            provider = provider,
            state = state,
            nowMs = nowMs,
            deadAttemptsLimit = maxDeadAttempts,
            deadPauseMinutes = config.ttlDeadProviderMinutes
        )
        val after = state.forProvider(provider)
        logDebug {
            "WF2_LOAD_ERROR_STATE | provider=${provider.rawName}" +
                ", deadAttemptsBefore=${before.deadAttempts}, deadAttemptsAfter=${after.deadAttempts}" +
                ", threshold=$maxDeadAttempts" +
                ", pausedUntilBeforeMs=${before.pausedUntilMs}, pausedUntilAfterMs=${after.pausedUntilMs}" +
                ", ttlMinutes=${config.ttlDeadProviderMinutes}, nowMs=$nowMs"
        }
        // A pause counts as new only when it ends in the future and its deadline changed.
        // Extending an active pause still updates the stored error class.
        if (after.pausedUntilMs > nowMs && after.pausedUntilMs != before.pausedUntilMs) {
            logDebug {
                "WF2_PROVIDER_PAUSED | provider=${provider.rawName}, pausedUntilMs=${after.pausedUntilMs}" +
                    ", nowMs=$nowMs, ttlMinutes=${config.ttlDeadProviderMinutes}, errorClass=${errorClass.rawName}"
            }
            pauseErrorClasses[provider] = errorClass
            // The analytics event is sent only when the provider was not already paused. Extending
            // an active pause therefore sends no second event.
            if (before.pausedUntilMs <= nowMs) {
                AdsReachAnalytics.send(
                    AnalyticsEvent.AdsProviderPaused(
                        ssp = provider.rawName,
                        pausedUntilKind = "dead_attempts",
                        errorClass = errorClass,
                        ttlMinutes = config.ttlDeadProviderMinutes,
                    )
                )
            }
        }
        // State is written even when no pause starts, so the changed dead-attempt count is kept.
        writeState(prefs, state)
    }

    /**
     * Unlike the other entry points, this neither syncs the config nor normalizes pauses before
     * the engine call.
     */
    fun onLoadSuccess(provider: AdsProvider, prefs: AdsPreferenceHelper) {
        if (provider == AdsProvider.AdsProviderBackfill) {
            logDebug { "WF2_LOAD_SUCCESS_STATE_SKIPPED | provider=${provider.rawName}, reason=non_persisted_provider" }
            return
        }

        val state = readState(prefs)
        val before = state.forProvider(provider).copy()
        AdsProvidersV2Engine.onLoadSuccess(provider, state)
        // In this file, lastSuccessfulProviderRaw is only read back for the all-paused backfill
        // log line.
        state.lastSuccessfulProviderRaw = provider.rawName
        val after = state.forProvider(provider)
        logDebug {
            "WF2_LOAD_SUCCESS_STATE | provider=${provider.rawName}" +
                ", deadAttemptsBefore=${before.deadAttempts}, deadAttemptsAfter=${after.deadAttempts}" +
                ", pausedUntilMs=${after.pausedUntilMs}"
        }
        writeState(prefs, state)
    }

    /**
     * Prefs are written only when the engine reports a change of signature. It returns that same
     * flag.
     */
    fun syncConfigIfNeeded(config: AdsConfig, prefs: AdsPreferenceHelper): Boolean {
        val configV2 = AdsProvidersV2Config(
            signature = config.adsProvidersV2Raw,
            providers = config.adsProvidersV2
        )
        val state = readState(prefs)
        val oldSignature = state.signature
        val changed = syncConfigAndLog(configV2, state)
        if (changed) {
            logDebug { "syncConfigIfNeeded() | config changed | oldSignature: $oldSignature, newSignature: ${configV2.signature}" }
            writeState(prefs, state)
        }
        return changed
    }

    fun isProviderPaused(provider: AdsProvider, prefs: AdsPreferenceHelper, nowMs: Long = now()): Boolean =
        providerPauseRemainingMs(provider, prefs, nowMs) > 0L

    /**
     * Reads the stored deadline directly, with no config sync or normalization. Example: deadline
     * 10_000 and now 4_000 give 6_000, and any now at or past the deadline gives 0. Backfill is
     * never paused.
     */
    fun providerPauseRemainingMs(provider: AdsProvider, prefs: AdsPreferenceHelper, nowMs: Long = now()): Long {
        val pausedUntilMs = when (provider) {
            AdsProvider.AdsProviderCas -> prefs.casDeadPausedUntilMs
            AdsProvider.AdsProviderRemote -> prefs.ownDeadPausedUntilMs
            AdsProvider.AdsProviderBackfill -> 0L
        }
        return (pausedUntilMs - nowMs).coerceAtLeast(0L)
    }

    /** Логирует первый запуск v2: были ли уже активные паузы от прошлой сессии. */
    fun reportInheritedPauses(config: AdsConfig, prefs: AdsPreferenceHelper, nowMs: Long = now()) {
        // compareAndSet lets exactly one caller through even across threads. Later calls return at
        // once, even if the first one found no pauses.
        if (!isInheritedPauseChecked.compareAndSet(false, true)) return
        config.adsProvidersV2.forEach { entry ->
            val provider = entry.provider
            // The remaining time is rounded up to whole minutes by ceilMinutes for the ttl field.
            val remaining = providerPauseRemainingMs(provider, prefs, nowMs)
            if (remaining > 0L) {
                AdsReachAnalytics.send(
                    AnalyticsEvent.AdsProviderPaused(
                        ssp = provider.rawName,
                        pausedUntilKind = "inherited",
                        errorClass = AdErrorClass.UNKNOWN,
                        ttlMinutes = ceilMinutes(remaining),
                    )
                )
            }
        }
    }

    /**
     * Reports the time until the first provider comes back, using the earliest deadline. It names
     * the provider with the latest deadline, together with that provider's stored error class.
     */
    private fun reportAllPaused(
        pausedProviders: List<AdsProvider>,
        state: AdsProvidersV2State,
        nowMs: Long,
    ) {
        val pausedUntilMap = pausedProviders.associateWith { state.forProvider(it).pausedUntilMs }
        // An empty list has no minimum, so nothing is reported.
        val earliestUntil = pausedUntilMap.values.minOrNull() ?: return
        // Repeated attempts in the same all-paused window share the same earliest deadline, so
        // only one event is sent per window.
        if (earliestUntil == reportedAllPausedUntilMs) return
        reportedAllPausedUntilMs = earliestUntil
        val latest = pausedUntilMap.maxByOrNull { it.value }?.key ?: return
        AdsReachAnalytics.send(
            AnalyticsEvent.AdsProviderPaused(
                ssp = latest.rawName,
                pausedUntilKind = "all_paused",
                errorClass = pauseErrorClasses[latest] ?: AdErrorClass.UNKNOWN,
                ttlMinutes = ceilMinutes(earliestUntil - nowMs),
            )
        )
    }

    /**
     * Rounds up. Example: 90_000 ms gives 1 + 1 = 2, 60_000 gives 1, and 0 gives 0.
     */
    private fun ceilMinutes(millis: Long): Long {
        val minuteMs = TimeUnit.MINUTES.toMillis(1L)
        return millis / minuteMs + if (millis % minuteMs > 0) 1 else 0
    }

    private fun logUnpausedProviders(
        config: AdsProvidersV2Config,
        before: Map<AdsProvider, Long>,
        state: AdsProvidersV2State,
        nowMs: Long,
    ) {
        config.providers.forEach { entry ->
            val provider = entry.provider
            val wasPausedUntil = before[provider] ?: 0L
            val isClearedNow = state.forProvider(provider).pausedUntilMs == 0L
            // Logs only when a pause existed, its deadline has passed, and the pause is now
            // cleared to 0.
            if (wasPausedUntil > 0L && isClearedNow && nowMs >= wasPausedUntil) {
                logDebug {
                    "WF2_PROVIDER_UNPAUSED | provider=${provider.rawName}" +
                        ", previousPausedUntilMs=$wasPausedUntil, nowMs=$nowMs"
                }
            }
        }
    }

    /**
     * Returns the engine's changed flag, so callers can decide whether to persist.
     */
    private fun syncConfigAndLog(
        config: AdsProvidersV2Config,
        state: AdsProvidersV2State
    ): Boolean {
        val oldSignature = state.signature
        val changed = AdsProvidersV2Engine.syncConfigIfNeeded(config, state)
        if (changed) {
            logDebug { "WF2_SYNC_CONFIG_CHANGED | oldSignature=$oldSignature, newSignature=${config.signature}" }
        }
        return changed
    }

    /**
     * Keys by provider, so if two config entries share a provider, the last one wins.
     */
    private fun capturePausedUntilMap(
        config: AdsProvidersV2Config,
        state: AdsProvidersV2State
    ): Map<AdsProvider, Long> =
        config.providers.associate { entry ->
            entry.provider to state.forProvider(entry.provider).pausedUntilMs
        }

    /** Провайдеры, освобождённые от потолка view_limit в текущей стратегии прогона. */
    private fun ceilingExemptProviders(config: AdsConfig): Set<AdsProvider> =
        if (config.isOwnFirst) setOf(AdsProvider.AdsProviderRemote) else emptySet()

    /**
     * Passed to prepareAttempt as the maximum circle duration: 15 minutes when the core v2 flag is
     * on, otherwise 0.
     */
    private fun circleMaxAgeMs(config: AdsConfig): Long =
        if (config.isAdsCoreV2Enabled) TimeUnit.MINUTES.toMillis(15) else 0L

    /**
     * Pause is checked first, so a provider that is both paused and exhausted is listed only as
     * paused. Ceiling-exempt providers are never listed as exhausted.
     */
    private fun buildEligibilitySnapshot(
        config: AdsProvidersV2Config,
        state: AdsProvidersV2State,
        nowMs: Long,
        ceilingExemptProviders: Set<AdsProvider>
    ): EligibilitySnapshot {
        val pausedProviders = mutableListOf<AdsProvider>()
        val exhaustedProviders = mutableListOf<AdsProvider>()
        config.providers.forEach { entry ->
            val provider = entry.provider
            val stateItem = state.forProvider(provider)
            when {
                // A deadline of 0 means not paused, and a deadline equal to now already counts as
                // expired.
                stateItem.pausedUntilMs > 0L && nowMs < stateItem.pausedUntilMs -> pausedProviders += provider
                provider !in ceilingExemptProviders && stateItem.isExhausted(entry.limit) -> {
                    exhaustedProviders += provider
                }
            }
        }
        return EligibilitySnapshot(
            pausedProviders = pausedProviders,
            exhaustedProviders = exhaustedProviders
        )
    }

    /**
     * Joined with ">" to show the order, and "none" for an empty list, to match the log format.
     */
    private fun formatProviders(providers: List<AdsProvider>): String =
        if (providers.isEmpty()) "none" else providers.joinToString(">") { it.rawName }

    private fun isProviderDebugBlocked(provider: AdsProvider, prefs: AdsPreferenceHelper): Boolean =
        when (provider) {
            AdsProvider.AdsProviderCas -> prefs.isCasBlocked
            AdsProvider.AdsProviderRemote -> prefs.isOwnAdBlocked
            AdsProvider.AdsProviderBackfill -> false
        }

    /**
     * Only the cas and own slots are stored. Every field read here must also be written in
     * writeState, or its changes are lost after the call.
     */
    private fun readState(prefs: AdsPreferenceHelper): AdsProvidersV2State =
        AdsProvidersV2State(
            signature = prefs.adsProvidersV2Signature,
            lastSuccessfulProviderRaw = prefs.lastSuccessfulAdsProviderRaw
        ).also {
            it.cas.viewsInCircle = prefs.casViewsInCircle
            it.own.viewsInCircle = prefs.ownViewsInCircle
            it.cas.deadAttempts = prefs.casDeadAttempts
            it.cas.pausedUntilMs = prefs.casDeadPausedUntilMs
            it.own.deadAttempts = prefs.ownDeadAttempts
            it.own.pausedUntilMs = prefs.ownDeadPausedUntilMs
            it.circleStartedAtMs = prefs.adsProvidersCircleStartedAtMs
        }

    /**
     * Writes every field that readState loads, so a read, change and write cycle round-trips the
     * whole state.
     */
    private fun writeState(prefs: AdsPreferenceHelper, state: AdsProvidersV2State) {
        prefs.adsProvidersV2Signature = state.signature
        prefs.lastSuccessfulAdsProviderRaw = state.lastSuccessfulProviderRaw
        prefs.casViewsInCircle = state.cas.viewsInCircle
        prefs.ownViewsInCircle = state.own.viewsInCircle
        prefs.casDeadAttempts = state.cas.deadAttempts
        prefs.casDeadPausedUntilMs = state.cas.pausedUntilMs
        prefs.ownDeadAttempts = state.own.deadAttempts
        prefs.ownDeadPausedUntilMs = state.own.pausedUntilMs
        prefs.adsProvidersCircleStartedAtMs = state.circleStartedAtMs
    }

    /**
     * Result of one eligibility pass. A provider appears in at most one of the two lists.
     */
    private class EligibilitySnapshot(
        val pausedProviders: List<AdsProvider>,
        val exhaustedProviders: List<AdsProvider>
    )
}
