package com.dalsaLix.manager.ads.loader

import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.nativead.CASNativeLoader
import com.velvovik.sdk.nativead.NativeAdContent
import com.velvovik.sdk.nativead.NativeAdContentCallback
import com.cleversolutions.ads.AdError
import com.dalsaLix.manager.ads.AdErrorClassifier
import com.dalsaLix.manager.ads.cas.CasAdsManager
import com.dalsaLix.manager.ads.config.AdsConfig
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.model.advertisement.AdErrorClass
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.debug.SentryHelper

import io.sentry.SentryLevel

/**
 * Keeps a read-ahead pool of CAS fills topped up. Owns the loader slots, the request lifecycle,
 * per-slot request tracking, and retry/backoff. Pool ownership (holding ready creatives) belongs to
 * the caller, which feeds availability back via [Listener.poolReadyCount].
 *
 * ### Refill policy
 * The number of loads to start comes from [CasPoolPolicy.requestsToStart]. Once ready + in-flight
 * fills reach pool depth, the warmer stays idle until [warmUp] is called again.
 */
internal class CasPoolWarmer(
    /** A provider, not a value: read again on every refill. */
    private val config: () -> AdsConfig,
    private val listener: Listener,
    private val createLoader: (NativeAdContentCallback) -> CASNativeLoader?,
    private val ensureCasInitialized: (CasAdsManager.Listener) -> Unit,
    private val schedule: (Runnable, Long) -> Unit,
    private val cancel: (Runnable) -> Unit,
    /**
     * A loader that has been loading for at least this long is treated as wedged and its slot is
     * dropped.
     */
    private val wedgedRequestTimeoutMs: Long,
    /**
     * Whether loaders may be cancelled when their slots are dropped as wedged or the warmer stops.
     */
    private val canCancelLoads: Boolean = AdLoaderWrapper.CAN_CANCEL_CAS_LOAD,
    private val clock: () -> Long = { now() },
) {

    /** Caller policy and telemetry, consulted as facts. */
    interface Listener {
        fun canWarm(): Boolean

        /**
         * How long, in ms, warming stays blocked, or 0 if unconstrained. A positive value schedules
         * one retry of [warmUp] after that delay.
         */
        fun warmBlockedForMs(): Long = 0L

        /**
         * Called when a fill arrives.
         * @return false if the creative was refused and the warmer must destroy it.
         */
        fun onLoaded(
            content: NativeAdContent,
            contentInfo: AdContentInfo,
            durationMs: Long,
        ): Boolean

        fun onFailed(error: AdError, durationMs: Long)

        /** Show-time delivery failure through CAS's own native-ad callback. */
        fun onFailedToShow(content: NativeAdContent, error: AdError)

        /** Called when CAS initialization fails for a current warm-up. */
        fun onInitFailed(error: String?)

        /**
         * Called once when a load actually goes out. Adopted in-flight requests do not fire it.
         */
        fun onLoadStarted() = Unit

        fun onClicked(content: NativeAdContent, contentInfo: AdContentInfo)

        /** Number of ready fills the caller holds; used to size the refill. */
        fun poolReadyCount(): Int
    }

    /** One loader slot. [generation] lets [stop] orphan its callbacks. */
    private class Slot(
        val loader: CASNativeLoader,
        val generation: Int,
    ) {
        /**
         * The warmer's own flag, separate from loader.isLoading; loadingCount and wedge detection
         * read this one.
         */
        var isLoading = false

        /** Start of the current request, including adopted requests already in flight. */
        var startedAtMs: Long = 0L
    }

    private val taggedTimber = TaggedTimber("Ads CAS POOL")

    // Added only when a request actually goes out.
    private val slots = mutableListOf<Slot>()

    private var retryRunnable: Runnable? = null
    /** Consecutive load or init failures, backs off retries; reset when a current slot loads. */
    private var consecutiveFailures = 0
    /** Orphans callbacks from requests belonging to a torn-down pool. */
    private var generation = 0

    private var isStarted = false

    fun start() {
        if (isStarted) return
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} start()")
        }
        isStarted = true
    }

    /**
     * Stops warming: orphans outstanding callbacks, cancels in-flight loads where possible and
     * drops all slots.
     */
    fun stop() {
        // Only a never-started warmer with no slots is a no-op; stopping twice is otherwise
        // harmless.
        if (!isStarted && slots.isEmpty()) return
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} stop() | slots: ${slots.size}, loading: $loadingCount")
        }
        isStarted = false
        // Bumped before the slots are dropped, so late callbacks from old loaders see a stale
        // generation and neither reset backoff, retry nor warm up.
        generation++
        cancelRetry()
        if (canCancelLoads) {
            // Without cancellation the old loaders keep running; their results still reach the
            // listener but trigger nothing else.
            slots.filter { it.isLoading }.forEach { it.loader.cancelLoad() }
        }
        slots.clear()
        consecutiveFailures = 0
    }

    /** Top the pool up if needed. */
    fun warmUp() {
        if (!isStarted) return
        // Any armed retry is superseded by this call, so at most one retry is ever pending.
        cancelRetry()
        if (!listener.canWarm()) {
            // A blocked pool is not poked again by any event, so it schedules its own retry.
            val blockedForMs = listener.warmBlockedForMs()
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} warmUp() | cannot warm | blockedForMs: $blockedForMs")
            }
            if (blockedForMs > 0L) scheduleRetry(blockedForMs)
            return
        }

        // Captured so an init result arriving after stop(), or after a stop/start cycle, is
        // ignored.
        val requestGeneration = generation
        ensureCasInitialized(object : CasAdsManager.Listener {
            override fun onCasInitialized() {
                if (requestGeneration != generation || !isStarted) return
                startLoadsIfNeeded()
            }

            override fun onCasInitializationFailed(error: String?) {
                if (requestGeneration != generation || !isStarted) return
                if (StorageGateway.isLogsEnabled) {
                    taggedTimber.timber.e("${taggedTimber.tagPrefix} warmUp() | CAS init failed | error: $error")
                }
                listener.onInitFailed(error)
                consecutiveFailures++
                scheduleRetry(CasPoolPolicy.backoffMs(consecutiveFailures))
            }
        })
    }

    val loadingCount: Int get() = slots.count { it.isLoading }

    private fun startLoadsIfNeeded() {
        // Must run before counting loading slots: a wedged slot would otherwise count as in flight
        // and block the refill indefinitely.
        dropWedgedSlots()
        val cfg = config()
        // Trimmed before sizing, so lowering casPoolInFlight in config releases idle slots on the
        // next refill.
        trimIdleSlots(cfg.casPoolInFlight)
        val ready = listener.poolReadyCount()
        val toStart = CasPoolPolicy.requestsToStart(cfg.casPoolDepth, cfg.casPoolInFlight, ready, loadingCount)
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} startLoadsIfNeeded() | ready: $ready, loading: $loadingCount, toStart: $toStart, depth: ${cfg.casPoolDepth}, inFlight: ${cfg.casPoolInFlight}")
        }
        if (toStart <= 0) return

        var remaining = toStart
        // Reuse idle slots before creating new ones.
        slots.filterNot { it.isLoading }.forEach {
            if (remaining > 0) { startLoad(it); remaining-- }
        }
        while (remaining > 0 && slots.size < cfg.casPoolInFlight) {
            // If no loader can be created, the remaining starts are dropped and no retry is armed.
            val slot = createSlot() ?: return
            slots.add(slot)
            startLoad(slot)
            remaining--
        }
    }

    /** Starts a load on [slot], or adopts the request its loader already has in flight. */
    private fun startLoad(slot: Slot) {
        // Set before the adoption check, so an adopted request also counts toward loadingCount.
        slot.isLoading = true
        if (slot.loader.isLoading) {
            // An adopted request keeps its earlier start time, so re-adoption never extends the
            // wedge timeout.
            if (slot.startedAtMs == 0L) slot.startedAtMs = clock()
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} startLoad() | adopted in-flight request")
            }
            return
        }
        slot.startedAtMs = clock()
        listener.onLoadStarted()
        slot.loader.load()
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} startLoad() | started | loading: $loadingCount")
        }
    }

    /**
     * Reclaims slots that have been loading for at least [wedgedRequestTimeoutMs]. When
     * [canCancelLoads] is set, their loads are cancelled before the slots are dropped.
     */
    private fun dropWedgedSlots() {
        val now = clock()
        val wedged = slots.filter {
            it.isLoading && now - it.startedAtMs >= wedgedRequestTimeoutMs
        }
        if (wedged.isEmpty()) return
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} dropWedgedSlots() | dropping ${wedged.size} wedged loader(s)")
        }
        if (canCancelLoads) wedged.forEach { it.loader.cancelLoad() }
        slots.removeAll(wedged)
    }

    /** Per-slot CAS request callbacks. */
    private fun createSlot(): Slot? {
        // Assigned only after the loader exists; a result delivered before that finds null and is
        // ignored.
        var slot: Slot? = null

        val loaderCallback = object : NativeAdContentCallback() {
            override fun onNativeAdLoaded(content: NativeAdContent, info: AdContentInfo) {
                slot?.let { itSlot ->
                    onSlotLoaded(itSlot, content, info)
                }
            }

            override fun onNativeAdFailedToLoad(error: AdError) {
                slot?.let { onSlotFailed(it, error) }
            }

            override fun onNativeAdClicked(content: NativeAdContent, info: AdContentInfo) {
                listener.onClicked(content, info)
            }

            override fun onNativeAdFailedToShow(content: NativeAdContent, error: AdError) {
                listener.onFailedToShow(content, error)
            }
        }

        val loader = createLoader(loaderCallback) ?: return null
        return Slot(loader, generation).also { slot = it }
    }

    private fun onSlotLoaded(slot: Slot, content: NativeAdContent, info: AdContentInfo) {
        // Clamped to zero in case the clock moves backwards between start and result.
        val durationMs = (clock() - slot.startedAtMs).coerceAtLeast(0L)
        slot.isLoading = false
        val isCurrent = slot.generation == generation && isStarted

        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} onSlotLoaded() | isCurrent: $isCurrent, network: ${info.sourceName}, durationMs: $durationMs")
        }

        // Stale-generation fills are still offered to the caller, which may keep them.
        if (!listener.onLoaded(content, info, durationMs)) {
            // Refused by the caller: nobody holds this creative.
            content.onImpressionListener = null
            content.destroy()
        }
        if (isCurrent) {
            consecutiveFailures = 0
            // The pool gained one fill; top it up if under target.
            warmUp()
        }
    }

    private fun onSlotFailed(slot: Slot, error: AdError) {
        val durationMs = (clock() - slot.startedAtMs).coerceAtLeast(0L)
        slot.isLoading = false
        // Expiry is matched by identity and only logged as a warning; it still counts as a failure
        // and backs off below.
        if (error === AdError.EXPIRED) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.w("${taggedTimber.tagPrefix} onSlotFailed() | error: $error, durationMs: $durationMs")
            }
        } else {
            when (AdErrorClassifier.forCas(error.code)) {
                AdErrorClass.NO_FILL, AdErrorClass.NETWORK -> if (StorageGateway.isLogsEnabled) {
                    taggedTimber.timber.w("${taggedTimber.tagPrefix} onSlotFailed() | error: $error, durationMs: $durationMs")
                }
                AdErrorClass.CONFIG -> {
                    if (StorageGateway.isLogsEnabled) {
                        taggedTimber.timber.e("${taggedTimber.tagPrefix} onSlotFailed() | error: $error, durationMs: $durationMs")
                    }
                    SentryHelper.captureIssue(
                        type = "cas_load_config_error",
                        message = "CAS refused to load: SDK or ad unit is misconfigured",
                        tags = mapOf(
                            "cas_error_code" to error.code.toString(),
                            "cas_error" to error.message,
                        ),
                        level = SentryLevel.WARNING,
                    )
                }
                else -> if (StorageGateway.isLogsEnabled) {
                    taggedTimber.timber.e("${taggedTimber.tagPrefix} onSlotFailed() | error: $error, durationMs: $durationMs")
                }
            }
        }
        // Reported for stale generations too; only the retry below is skipped.
        listener.onFailed(error, durationMs)

        // A stale generation is not retried: stop() orphaned its callbacks.
        if (slot.generation != generation || !isStarted) return
        // Grows with each consecutive failure until a current slot loads or stop() resets it.
        consecutiveFailures++
        scheduleRetry(CasPoolPolicy.backoffMs(consecutiveFailures))
    }

    /** Arms ONE retry of [warmUp] rather than a repeating timer, replacing any pending one. */
    private fun scheduleRetry(delayMs: Long) {
        cancelRetry()
        // Clears its own reference first, so the cancelRetry() inside warmUp() does not cancel the
        // runnable that is already running.
        val runnable = Runnable { retryRunnable = null; warmUp() }
        retryRunnable = runnable
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} scheduleRetry() | delayMs: $delayMs")
        }
        schedule(runnable, delayMs)
    }

    private fun cancelRetry() {
        retryRunnable?.let { cancel(it) }
        retryRunnable = null
    }

    /**
     * Drops idle slots while there are more than [inFlight]. Slots whose loaders are still loading
     * are left alone.
     */
    private fun trimIdleSlots(inFlight: Int) {
        while (slots.size > inFlight) {
            // Removes idle slots in list order; loading slots are never removed, so the count may
            // stay above inFlight.
            val victim = slots.firstOrNull { !it.isLoading } ?: break
            slots.remove(victim)
        }
    }

    /** Cancels a pending retry; slots and in-flight loads are kept. */
    fun pause() {
        // isStarted stays true, so the next warmUp() resumes normally.
        cancelRetry()
    }
}
