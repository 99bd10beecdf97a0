/*
 * Tracks an ad's visibility from periodic samples. Each onTick credits the elapsed interval when
 * the previous sample was visible, and keeps a streak start while samples stay at or above the
 * threshold. onPaused breaks both, so a pause gap is never counted.
 */
package com.dalsaLix.ui.ads

/**
 * Accumulates visible dwell time of an ad and marks it viewable once it has stayed
 * at least [minVisibleFraction] visible for [minVisibleMs] without interruption.
 */
class AdViewabilityState(
    private val minVisibleMs: Long,
    private val minVisibleFraction: Float,
) {
    var visibleMsTotal: Long = 0L
        private set
    var isViewable: Boolean = false
        private set
    var visibleSampleCount: Int = 0
        private set

    private var lastTickMs: Long? = null
    private var wasVisibleAtLastTick: Boolean = false
    private var maxVisibleFraction: Float = 0f
    private var streakStartMs: Long? = null

    fun onTick(visibleFraction: Float, nowMs: Long) {
        val last = lastTickMs
        if (last != null && wasVisibleAtLastTick) {
            // Time is credited to the interval ending now, based on the previous sample. A visible
            // tick at 1000 followed by any tick at 1250 adds 250 ms. A clock that goes backwards
            // adds zero.
            visibleMsTotal += (nowMs - last).coerceAtLeast(0L)
        }
        lastTickMs = nowMs
        val visible = visibleFraction > 0f
        wasVisibleAtLastTick = visible
        if (visible) visibleSampleCount++
        if (visibleFraction > maxVisibleFraction) maxVisibleFraction = visibleFraction
        if (visibleFraction >= minVisibleFraction) {
            // The streak starts at the first qualifying tick. With minVisibleMs 1000, qualifying
            // ticks at 0, 600 and 1000 make the ad viewable on the third. Nothing here ever resets
            // isViewable.
            val start = streakStartMs ?: nowMs.also { streakStartMs = it }
            if (nowMs - start >= minVisibleMs) isViewable = true
        } else {
            streakStartMs = null
        }
    }

    fun onPaused() {
        lastTickMs = null
        wasVisibleAtLastTick = false
        streakStartMs = null
    }

    /**
     * A fraction of 0.456 gives 45. The result is clamped to 0..100.
     */
    fun maxVisiblePercent(): Int = (maxVisibleFraction * 100).toInt().coerceIn(0, 100)
}
