package com.dalsaLix.manager.ads.loader

import com.dalsaLix.storage.domain.model.advertisement.AdPlacement

import java.util.LinkedHashMap

/**
 * Suppresses repeated "fill is ready" announcements.
 *
 * One announcement per placement is allowed per [retellAfterMs] window; a served creative re-arms
 * that placement so the next fill is still announced.
 *
 * ### Clean Architecture
 * Domain. Pure policy — time is injected through [clock].
 */
internal class CasPoolReadyAnnouncements(
    private val retellAfterMs: Long,
    private val clock: () -> Long,
) {

    private val lastToldAt = LinkedHashMap<AdPlacement, Long>()

    /** True when [placement] may announce a ready fill now (and records that it did). */
    fun tryTell(placement: AdPlacement): Boolean {
        val now = clock()
        val previous = lastToldAt[placement]
        // A placement with no record always tells. The window is strict, so with retellAfterMs
        // 5000 and a tell at 1000, a call at 5999 is refused and one at 6000 is allowed.
        if (previous != null && now - previous < retellAfterMs) return false
        // Only a successful tell moves the window; refused calls leave the old time in place.
        lastToldAt[placement] = now
        return true
    }

    /**
     * Milliseconds since [placement] last announced a ready fill, or null if no announcement is
     * recorded for it.
     */
    fun sinceLastTellMs(placement: AdPlacement): Long? =
        lastToldAt[placement]?.let { clock() - it }

    /**
     * Re-arms the placement once any of its creatives is served, so the next fill is announced.
     */
    fun onServed(placement: AdPlacement) {
        lastToldAt.remove(placement)
    }

    fun reset() = lastToldAt.clear()
}
