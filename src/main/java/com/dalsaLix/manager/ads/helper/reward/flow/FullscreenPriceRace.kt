package com.dalsaLix.manager.ads.helper.reward.flow

import com.dalsaLix.manager.ads.AdRewardedType
import com.dalsaLix.manager.ads.helper.reward.handler.RewardedAttemptHandler
import com.dalsaLix.storage.data.utils.extentions.now
import java.util.Locale

/**
 * Rewarded↔interstitial price race with a bounded "wait for second".
 *
 *  - A [Origin.CACHE] entry counts as LOADED immediately, others start as LOADING.
 *  - The first entry to load starts the wait timer of [waitForSecondMs]; on expiry the race is
 *    decided with whatever has loaded. The higher-priced of two loaded entries wins (tie → REWARDED).
 *  - Once nothing is loading any more, the race is decided at once.
 */
class FullscreenPriceRace(
    val entries: List<Entry>,
    private val waitForSecondMs: Long,
    private val postDelayed: (Runnable, Long) -> Unit,
    private val cancelPosted: (Runnable) -> Unit,
    private val onDecided: (Decision) -> Unit,
    private val clock: () -> Long = { now() },
) {
    enum class State { LOADING, LOADED, FAILED }

    /**
     * Where an entry's ad came from.
     *
     * [FRESH] — loaded by this race.
     * [CACHE] — was already cached before the race; it is loaded from the start.
     * [PRELOAD] — preloaded earlier.
     */
    enum class Origin { FRESH, CACHE, PRELOAD }

    class Entry(
        val key: RewardedAttemptKey,
        val handler: RewardedAttemptHandler,
        val origin: Origin = Origin.FRESH,
        var startedAt: Long? = null,
    ) {
        var state: State = if (origin == Origin.CACHE) State.LOADED else State.LOADING
            internal set
        var loadDurationMs: Long? = null

        /** False for an ad that was already cached before the race. */
        val isOwned: Boolean get() = origin != Origin.CACHE
    }

    /**
     * @property waitMs time from the first entry loading until the decision, or null if none loaded.
     * @property hasPreloaded true if any entry was not freshly loaded by this race.
     */
    class Decision(
        val winner: Entry?,
        val loadedLosers: List<Entry>,
        val reason: String,
        val summary: String,
        val waitMs: Long?,
        val hasPreloaded: Boolean,
        /** CPMs (USD/1000) at decision time, per type; -1.0 for a type that wasn't loaded. */
        val pricesCpm: Map<AdRewardedType, Double>,
    )

    private var firstLoadedAt: Long? = null
    private var isDecided = false

    // One instance, so cancelPosted removes exactly what settle posted.
    private val waitExpiredRunnable = Runnable { decide("wait_expired") }

    /** Any entry not freshly loaded by this race. */
    val hasPreloaded: Boolean get() = entries.any { it.origin != Origin.FRESH }

    /** Time since the first entry loaded, or null if none has loaded yet. */
    val waitedMs: Long? get() = firstLoadedAt?.let { clock() - it }

    /** Begin; loads are started by the caller. Resolves instantly when nothing is loading. */
    fun start() = settle()

    /** Marks a loading entry as LOADED. Ignored once decided or if the entry isn't loading. */
    fun onLoaded(entry: Entry) {
        // Repeated or late callbacks do nothing; a CACHE entry starts LOADED, so it never gets
        // past this check.
        if (isDecided || entry.state != State.LOADING) return
        entry.state = State.LOADED
        settle()
    }

    fun onFailed(entry: Entry) {
        if (isDecided || entry.state != State.LOADING) return
        entry.state = State.FAILED
        entry.handler.cancel() // it can no longer be a winner
        settle()
    }

    // Decides even while entries are still loading; those entries are cancelled.
    fun onTimeout() = decide("timeout")

    /**
     * Ends the race without a decision: cancels every still-loading handler and returns the loaded
     * [Entry.isOwned] entries to the caller. No [Decision] is emitted. No-op (empty) once decided.
     */
    fun cancel(): List<Entry> {
        // Marks the race decided, so later callbacks, the timer and onTimeout do nothing, and
        // onDecided is never called.
        if (isDecided) return emptyList()
        isDecided = true
        cancelPosted(waitExpiredRunnable)
        entries.filter { it.state == State.LOADING }.forEach { it.handler.cancel() }
        // CACHE entries are left out even when loaded.
        return entries.filter { it.state == State.LOADED && it.isOwned }
    }

    /** CPM (USD/1000) for [type], or -1.0 before that type is loaded. */
    fun priceCpm(type: AdRewardedType): Double {
        val entry = entries.firstOrNull { it.key.type == type && it.state == State.LOADED } ?: return -1.0
        // Revenue is scaled by 1000 to get CPM: 0.0025 gives 2.5. A LOADED entry with null revenue
        // reports 0.0, not -1.0.
        return (entry.handler.getExpectedRevenue() ?: 0.0) * 1000
    }

    /** Per-type CPM snapshot. */
    fun pricesCpm(): Map<AdRewardedType, Double> =
        AdRewardedType.entries.associateWith { priceCpm(it) }

    private fun settle() {
        // Runs once: the first LOADED entry, which may be a CACHE one at start(), starts the wait.
        // With waitForSecondMs <= 0 no timer is posted, so only settle or onTimeout decide.
        if (firstLoadedAt == null && entries.any { it.state == State.LOADED }) {
            firstLoadedAt = clock()
            if (waitForSecondMs > 0) postDelayed(waitExpiredRunnable, waitForSecondMs)
        }
        // While anything is still loading, the wait timer or onTimeout decides later.
        if (entries.any { it.state == State.LOADING }) return
        if (entries.any { it.state == State.FAILED }) {
            // With no LOADED entry the winner is null.
            decide(if (entries.any { it.state == State.LOADED }) "other_failed" else "all_failed")
        } else {
            decide("both_loaded")
        }
    }

    private fun decide(reason: String) {
        if (isDecided) return
        isDecided = true
        cancelPosted(waitExpiredRunnable)
        val summary = describe()
        val pricesCpm = pricesCpm()
        // Cancelled entries keep the LOADING state, so they are neither winner nor loser.
        entries.filter { it.state == State.LOADING }.forEach { it.handler.cancel() }
        val loaded = entries.filter { it.state == State.LOADED }
        val winner = pickLoaded(loaded)
        // CACHE-origin losers are not handed back as losers.
        val loadedLosers = loaded.filter { it !== winner && it.isOwned }
        onDecided(Decision(winner, loadedLosers, reason, summary, waitedMs, hasPreloaded, pricesCpm))
    }

    private fun pickLoaded(list: List<Entry>): Entry? {
        // Only the first entry of each type competes; a further loaded entry of that type can only
        // be a loser.
        val r = list.firstOrNull { it.key.type == AdRewardedType.REWARDED }
        val i = list.firstOrNull { it.key.type == AdRewardedType.INTERSTITIAL }
        return when {
            // Null revenue counts as 0.0. Rewarded 0.002 against interstitial 0.003 picks
            // INTERSTITIAL; equal values or both null pick REWARDED.
            r != null && i != null -> when (pickWinner(r.handler.getExpectedRevenue(), i.handler.getExpectedRevenue())) {
                AdRewardedType.REWARDED -> r
                AdRewardedType.INTERSTITIAL -> i
            }
            else -> r ?: i
        }
    }

    private fun describe(): String = entries.joinToString(" ") { e ->
        val type = e.key.type.name.lowercase(Locale.US)
        val state = e.state.name.lowercase(Locale.US)
        // A summary reads like "rewarded=loaded:0.002 interstitial=failed".
        val revenue = if (e.state == State.LOADED) e.handler.getExpectedRevenue() else null
        if (revenue != null) "$type=$state:$revenue" else "$type=$state"
    }

    companion object {
        /** A challenger must be STRICTLY greater to displace; tie → REWARDED. */
        fun pickWinner(rewardedRevenue: Double?, interstitialRevenue: Double?): AdRewardedType =
            if ((interstitialRevenue ?: 0.0) > (rewardedRevenue ?: 0.0)) AdRewardedType.INTERSTITIAL
            else AdRewardedType.REWARDED

        /** Whether the race applies to this request in [FlowMode.NORMAL]. */
        fun appliesTo(
            enabled: Boolean,
            mode: FlowMode,
            type: AdRewardedType,
            providerHasInFlight: Boolean,
            anyInFlight: Boolean,
            fullscreenAllowed: Boolean,
        ): Boolean =
            enabled &&
                mode == FlowMode.NORMAL &&
                type != AdRewardedType.INTERSTITIAL &&
                !providerHasInFlight && !anyInFlight &&
                fullscreenAllowed

        /** Whether both types are preloaded for this request in [FlowMode.PRELOAD_ONLY]. */
        fun preloadsBoth(
            enabled: Boolean,
            mode: FlowMode,
            type: AdRewardedType,
            providerHasInFlight: Boolean,
            anyInFlight: Boolean,
            fullscreenAllowed: Boolean,
        ): Boolean =
            enabled &&
                mode == FlowMode.PRELOAD_ONLY &&
                type != AdRewardedType.INTERSTITIAL &&
                !providerHasInFlight && !anyInFlight &&
                fullscreenAllowed
    }
}
