package com.dalsaLix.manager.ads.reach

import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import java.util.concurrent.atomic.AtomicIntegerArray

/**
 * Send-once record of which [AdSlotGate]s have already been reported this process, stored as a flat
 * lock-free table. Only the analytics event is sent once; the day ledger sees every gate.
 */
object AdSlotGateTracker {

    /**
     * One slot per placement and gate pair; 0 means not yet sent, and nothing here resets it.
     */
    private val reportedGates =
        AtomicIntegerArray(AdPlacement.entries.size * AdSlotGate.entries.size)

    /**
     * Records [gate] in the day ledger while the UI is shown and sends one
     * [AnalyticsEvent.AdSlotSkipped] per placement and reported gate.
     */
    @JvmStatic
    fun onGate(placement: AdPlacement, gate: AdSlotGate) {
        if (!AdsDayLedger.isUiShown) return

        AdsDayLedger.onSlotGate(gate)

        if (!gate.isReported) return

        // Row-major index, e.g. with 11 gates, placement ordinal 2 and gate ordinal 3 give 2 * 11
        // + 3 = 25.
        val latchIndex = placement.ordinal * AdSlotGate.entries.size + gate.ordinal
        // The 0 to 1 swap lets only one of several concurrent callers send the event.
        if (reportedGates.compareAndSet(latchIndex, 0, 1)) {
            AdsReachAnalytics.send(
                AnalyticsEvent.AdSlotSkipped(placement, gate.rawName),
            )
        }
    }
}
