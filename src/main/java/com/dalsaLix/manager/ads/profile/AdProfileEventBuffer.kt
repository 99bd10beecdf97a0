package com.dalsaLix.manager.ads.profile

import com.dalsaLix.storage.domain.model.advertisement.AdProfileEvent

import java.util.concurrent.TimeUnit

/**
 * Bounded queue of ad profile events. It applies a per-minute rate window, drops duplicates and
 * overflow, and hands out batches capped by event count and approximate wire size. Queue access
 * is synchronized.
 */
class AdProfileEventBuffer(
    private val maxBatch: Int = 20,
    private val maxBatchBytes: Int = 3_800,
    private val maxBuffered: Int = 100,
) {
    class Entry(val event: AdProfileEvent, val groupId: Long) {
        override fun equals(other: Any?): Boolean = other is Entry &&
            event == other.event && groupId == other.groupId
        override fun hashCode(): Int = 31 * event.hashCode() + groupId.hashCode()
        override fun toString(): String = "Entry(event=$event, groupId=$groupId)"
    }

    private val events = ArrayDeque<Entry>()
    private var bufferedBytes = 0

    private var windowStartedAt = 0L
    private var windowCount = 0

    var droppedCount = 0
        private set

    /**
     * Appends [event] stamped with [groupId], dropping it when the per-minute window is full, it
     * duplicates an event already buffered, or the queue is at capacity.
     */
    @Synchronized
    fun offer(event: AdProfileEvent, groupId: Long, now: Long, maxPerWindow: Int): Boolean {
        // The window check runs first because it may start a new window. The duplicate test
        // compares events only, ignoring groupId, and rejected offers never use up window
        // capacity.
        if (!acceptedByRateWindow(now, maxPerWindow) || events.any { it.event == event } ||
            events.size >= maxBuffered) {
            droppedCount++
            return false
        }
        events.addLast(Entry(event, groupId))
        // Kept as a running total so shouldFlushNow needs no scan.
        bufferedBytes += event.approximateWireBytes
        windowCount++
        return true
    }

    /** True when the buffer holds a full batch or a full byte budget. */
    @Synchronized
    fun shouldFlushNow(): Boolean = events.size >= maxBatch || bufferedBytes >= maxBatchBytes

    /** True when nothing is buffered. */
    @get:Synchronized
    val isEmpty: Boolean get() = events.isEmpty()

    /** The current buffered-event count. */
    @get:Synchronized
    val size: Int get() = events.size

    /**
     * Removes and returns a batch capped by event count and serialized size. The first event is
     * always taken, even when it alone exceeds the byte budget.
     */
    @Synchronized
    fun drain(): List<Entry> {
        if (events.isEmpty()) return emptyList()
        val batch = mutableListOf<Entry>()
        var batchBytes = 0
        while (events.isNotEmpty() && batch.size < maxBatch) {
            val next = events.first()
            val nextBytes = next.event.approximateWireBytes
            // The first event is always taken, so an oversized one cannot block the queue. With a
            // 3,800 budget and events of 2,000, 1,500 and 500 bytes, the first two are taken,
            // because adding the third would make 4,000.
            if (batch.isNotEmpty() && batchBytes + nextBytes > maxBatchBytes) break
            events.removeFirst()
            batch.add(next)
            batchBytes += nextBytes
        }
        // Recomputed from what is left instead of subtracted, so the total always matches the
        // queue.
        bufferedBytes = events.sumOf { it.event.approximateWireBytes }
        return batch
    }

    /** Drops everything buffered. */
    @Synchronized
    fun clear() {
        // droppedCount and the rate window are kept across a clear.
        events.clear()
        bufferedBytes = 0
    }

    /** Starts a new window once a minute has passed and tells whether the window has capacity left. */
    private fun acceptedByRateWindow(now: Long, maxPerWindow: Int): Boolean {
        // This is a fixed window, not a sliding one. A window started at 10,000 resets at now ≥
        // 70,000. If now goes backwards, the difference is negative and there is no reset.
        if (now - windowStartedAt >= RATE_WINDOW_MS) {
            windowStartedAt = now
            windowCount = 0
        }
        // A maxPerWindow of zero or less rejects every offer.
        return windowCount < maxPerWindow
    }

    companion object {
        private val RATE_WINDOW_MS = TimeUnit.MINUTES.toMillis(1)
    }
}
