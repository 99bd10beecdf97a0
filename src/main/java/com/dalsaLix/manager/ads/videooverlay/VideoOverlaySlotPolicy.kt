package com.dalsaLix.manager.ads.videooverlay

import com.dalsaLix.manager.ads.ResolvedSlotBlock
import com.dalsaLix.storage.domain.model.advertisement.AdSlotBlockReason

/**
 * Pure scheduling policy for the next overlay slot — whether to retry and how long to
 * wait before the next one, given why the current slot didn't show anything.
 */
internal object VideoOverlaySlotPolicy {

    /**
     * Only an empty cache is retried, and not when the show interval also blocks; attempt values
     * of 6 or more stop retrying.
     */
    fun isWorthRetrying(slotBlock: ResolvedSlotBlock, attempt: Int): Boolean =
        slotBlock.reason == AdSlotBlockReason.CACHE_EMPTY &&
            !slotBlock.isBlockedByShowInterval &&
            attempt < 6

    /**
     * Delay to the *next* slot after this one. When the show was blocked by a timeout interval
     * or by the show interval, the next slot is anchored at the scheduled interval (at least 1 s).
     * Every other block keeps the interval-driven gap.
     */
    fun nextSlotDelayMs(slotBlock: ResolvedSlotBlock, intervalGapMs: Long, scheduledIntervalMs: Long): Long =
        if (slotBlock.reason == AdSlotBlockReason.TIMEOUT_INTERVAL || slotBlock.isBlockedByShowInterval) {
            // The 1 s floor keeps a zero or negative scheduled interval from making the next slot
            // due at once.
            scheduledIntervalMs.coerceAtLeast(1000L)
        } else {
            intervalGapMs
        }
}
