/*
 * Measures how long an ad stays visible across one or more host surfaces and calls onViewable
 * once, when an impression has been recorded and AdViewabilityState reports viewable. Binding a
 * surface, or an attach callback, opens a measurement window and starts one repeating tick on the
 * scheduler. Each tick passes the largest visible fraction among attached surfaces, with a clock
 * timestamp, into the state. When no surface is attached, ticking stops and an optional orphan
 * timeout calls finish. After finish, bind, unbind, onImpression, pause, resume and finish do
 * nothing, and onFinished has run exactly once.
 */
package com.dalsaLix.ui.ads

import android.os.SystemClock
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.analytics.AdImpressionCounters
import org.telegram.messenger.AndroidUtilities

/**
 * stateMs and minVisibleFraction go straight into AdViewabilityState; minVisibleFraction is also
 * used here, but only to log threshold crossings.
 */
class AdViewabilityTracker(
    stateMs: Long,
    private val minVisibleFraction: Float,
    private val tickMs: Long,
    private val dedupKey: String? = null,
    private val orphanTimeoutMs: Long? = null,
    private val scheduler: Scheduler = UiThreadScheduler,
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
    private val logger: ((() -> String) -> Unit)? = null,
    private val onViewable: (AdViewabilityTracker) -> Unit = {},
    private val onFinished: (AdViewabilityTracker) -> Unit,
) {
    val state = AdViewabilityState(stateMs, minVisibleFraction)

    interface Surface {
        fun visibleFraction(): Float
        fun isAttached(): Boolean
        // call [onAttached]/[onDetached] when the hosting view is (re)attached/detached.
        fun observe(onAttached: () -> Unit, onDetached: () -> Unit)
        fun stopObserving()
        fun hiddenReason(): String? = null
    }

    interface Scheduler {
        fun post(task: Runnable, delayMs: Long)
        fun cancel(task: Runnable)
    }

    var impressionPlacement: AdPlacement? = null
        private set
    var impressionCounters: AdImpressionCounters? = null
        private set
    var adSource: String? = null
        private set

    private val surfaces = linkedSetOf<Surface>()
    private var isFinished = false
    private var isPaused = false
    private var isViewableReported = false
    private var wasVisible: Boolean? = null
    private var wasAtThreshold: Boolean? = null

    var hasImpression: Boolean = false
        private set

    internal val label: String
        get() = dedupKey ?: "-"

    companion object {
        /**
         * The result is the larger of the two ratios: total 2000, visible 800 and viewport 1000
         * give max(0.4, 0.8) = 0.8, and a non-positive total gives 0.
         */
        fun visibleFraction(total: Float, visible: Float, viewport: Float): Float {
            if (total <= 0f) return 0f

            val fraction = visible / total

            return if (viewport <= 0f) {
                fraction
            } else {
                // a view taller than the viewport also counts by how much of the viewport it fills
                maxOf(fraction, visible / viewport)
            }
        }
    }

    fun bind(surface: Surface) {
        if (isFinished) return

        // add returns false for a surface that is already bound, so observe is registered only
        // once per surface.
        if (surfaces.add(surface)) {
            surface.observe(
                onAttached = { onSurfaceAttached() },
                onDetached = { lastDetachAtMs = clock() },
            )

            logger?.invoke { "bind | key: $label, surfaces: ${surfaces.size}, attached: ${surface.isAttached()}" }
        }

        // This runs even when the surface is detached; the first tick then finds nothing attached,
        // stops polling and arms the orphan timeout.
        onSurfaceAttached()
    }

    fun unbind(surface: Surface) {
        if (surfaces.remove(surface)) {
            // Only an attached surface records a detach time, because only then does the visible
            // time end at this moment.
            if (surface.isAttached()) lastDetachAtMs = clock()
            surface.stopObserving()

            logger?.invoke { "unbind | key: $label, surfaces: ${surfaces.size}" }
        }
    }

    fun onImpression(
        impressionPlacement: AdPlacement? = null,
        impressionCounters: AdImpressionCounters? = null,
        adSource: String? = null,
    ) {
        if (isFinished) return
        // Null arguments keep earlier values, so repeated calls overwrite only the fields they
        // pass.
        impressionPlacement?.let { this.impressionPlacement = it }
        impressionCounters?.let { this.impressionCounters = it }
        adSource?.let { this.adSource = it }
        hasImpression = true
        // The state may already be viewable before the impression arrives, and this check reports
        // it at that point.
        reportViewableIfReady()
    }

    val isReportable: Boolean
        get() = hasImpression && state.visibleMsTotal > 0L

    // true while any bound surface is attached.
    val hasAttachedSurface: Boolean
        get() = surfaces.any { it.isAttached() }

    fun pause() {
        if (isFinished || isPaused) return
        isPaused = true
        stopTicking()
        scheduler.cancel(orphanTimeout)
        state.onPaused()
        logger?.invoke { "paused | key: $label, visibleMs: ${state.visibleMsTotal}" }
    }

    fun resume() {
        if (isFinished || !isPaused) return
        isPaused = false
        logger?.invoke { "resumed | key: $label" }
        onSurfaceAttached()
    }

    fun finish() {
        if (isFinished) return
        // The last sample is recorded before isFinished is set, so it can still trigger onViewable
        // just before onFinished.
        record(read())
        isFinished = true
        stopTicking()
        scheduler.cancel(orphanTimeout)
        surfaces.forEach { it.stopObserving() }
        surfaces.clear()

        logger?.invoke { "finished | key: $label, visibleMs: ${state.visibleMsTotal}, viewable: ${state.isViewable}, impression: $hasImpression" }

        onFinished(this)
    }


    private val tick = Runnable { onTick() }
    private val openingSample = Runnable {
        // If the tracker was paused or finished before this deferred sample runs, it is skipped.
        if (!isFinished && !isPaused) record(read())
    }
    private val orphanTimeout = Runnable {
        logger?.invoke { "orphan timeout | key: $label, visibleMs: ${state.visibleMsTotal}" }
        finish()
    }
    private var isTicking = false

    private fun onSurfaceAttached() {
        if (isFinished || isPaused) return

        // A reattach cancels any pending orphan timeout, so a surface that returns in time keeps
        // tracking alive.
        scheduler.cancel(orphanTimeout)
        openMeasurementWindow()

        // isTicking keeps a single tick chain; otherwise each bind or attach would start another
        // repeating tick.
        if (!isTicking) {
            isTicking = true
            scheduler.post(tick, tickMs)
        }
    }

    private fun onTick() {
        if (isFinished || isPaused) return

        val r = read()
        record(r)
        if (r.isAnyAttached) {
            scheduler.post(tick, tickMs)
        } else {
            isTicking = false
            // A null orphanTimeoutMs leaves the tracker idle until the next attach or finish.
            orphanTimeoutMs?.let { scheduler.post(orphanTimeout, it) }
            logger?.invoke { "no view in a window, polling stopped | key: $label, orphanTimeoutMs: $orphanTimeoutMs" }
        }
    }

    private fun stopTicking() {
        isTicking = false
        scheduler.cancel(tick)
        // The deferred opening sample is cancelled too, so nothing records after a pause or
        // finish.
        scheduler.cancel(openingSample)
    }

    // samples now if anything is visible, otherwise on the next scheduler turn.
    private fun openMeasurementWindow() {
        val reading = read()
        if (reading.maxFraction > 0f) {
            record(reading)
        } else {
            // Cancelling first keeps at most one opening sample pending.
            scheduler.cancel(openingSample)
            scheduler.post(openingSample, 0L)
        }
    }

    private fun read(): Reading {
        var maxFraction = 0f
        var anyAttached = false
        for (surface in surfaces) {
            if (surface.isAttached()) {
                anyAttached = true
                // Surfaces are combined by maximum, not sum: attached surfaces at 0.3 and 0.6 give
                // 0.6.
                maxFraction = maxOf(maxFraction, surface.visibleFraction())
            }
        }

        return Reading(maxFraction, anyAttached)
    }

    // time after the last detach doesn't count as visible.
    private var lastDetachAtMs: Long? = null

    private fun record(reading: Reading) {
        var nowMs = clock()
        if (!reading.isAnyAttached) {
            // For example, a detach at 5000 followed by a tick at 5300 with nothing attached
            // passes 5000 to the state.
            lastDetachAtMs?.let { nowMs = it.coerceAtMost(nowMs) }
        }
        state.onTick(reading.maxFraction, nowMs)

        logVisibilityChange(reading)
        reportViewableIfReady()
    }

    private fun logVisibilityChange(reading: Reading) {
        val logger = logger ?: return
        val isVisible = reading.maxFraction > 0f
        val isAtThreshold = reading.maxFraction >= minVisibleFraction
        val percent = (reading.maxFraction * 100f).toInt()
        when {
            // The flags start as null, so the first sample always logs; after that, only changes
            // are logged.
            wasVisible != isVisible -> {
                wasVisible = isVisible
                wasAtThreshold = isAtThreshold
                logger {
                    if (isVisible) "visible | key: $label, pct: $percent, visibleMs: ${state.visibleMsTotal}"
                    else "hidden | key: $label, reason: ${hiddenReasons()}, visibleMs: ${state.visibleMsTotal}"
                }
            }
            // Threshold crossings are logged only while something is visible.
            isVisible && wasAtThreshold != isAtThreshold -> {
                wasAtThreshold = isAtThreshold
                logger {
                    if (isAtThreshold) "above threshold | key: $label, pct: $percent"
                    else "below threshold | key: $label, pct: $percent, viewable: ${state.isViewable}"
                }
            }
        }
    }

    // attached surfaces without a reason count as "visible"
    internal fun hiddenReasons(): String {
        if (surfaces.isEmpty()) return "unbound"
        val reasons = surfaces.filter { it.isAttached() }
            .map { it.hiddenReason() ?: "visible" }
            .distinct()
        // Two attached surfaces, one reporting "scrolled" and one with no reason, give
        // "scrolled+visible"; if surfaces are bound but none is attached, the result is
        // "detached".
        return reasons.ifEmpty { listOf("detached") }.joinToString("+")
    }

    private fun reportViewableIfReady() {
        if (isViewableReported || isFinished) return
        if (hasImpression && state.isViewable) {
            // The flag is set before the callback, so onViewable fires at most once even if the
            // callback calls back into this tracker.
            isViewableReported = true
            onViewable(this)
        }
    }

    private class Reading(val maxFraction: Float, val isAnyAttached: Boolean)

    // the default scheduler.
    private object UiThreadScheduler : Scheduler {
        override fun post(task: Runnable, delayMs: Long) {
            AndroidUtilities.runOnUIThread(task, delayMs)
        }

        override fun cancel(task: Runnable) {
            AndroidUtilities.cancelRunOnUIThread(task)
        }
    }
}
