package com.dalsaLix.manager.ads

import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.advertisement.PendingAdOutcome
import com.dalsaLix.storage.domain.storage.AdsPreferenceHelper
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Keeps the persisted `adsPreferenceHelper.pendingAdOutcomes` list. Every read-modify-write
 * of it, and the flush, runs under [lock].
 */
class AdsOutcomeLedger : KoinComponent {
    private val adsPreferenceHelper by inject<AdsPreferenceHelper>()
    private val lock = Any()

    fun register(
        id: String,
        placement: AdPlacement,
        provider: String,
        shownAtEpochMs: Long,
        sessionId: String,
        adSource: String,
    ) = synchronized(lock) {
        // Ids are not checked for duplicates, so a repeated id adds another entry. With 50 already
        // stored, the oldest is dropped and the list stays at 50.
        val pending = PendingAdOutcome(
            id,
            placement.name,
            provider,
            shownAtEpochMs,
            sessionId,
            adSource,
        )
        // Only the newest PENDING_OUTCOME_LIMIT outcomes are kept.
        adsPreferenceHelper.pendingAdOutcomes = (adsPreferenceHelper.pendingAdOutcomes + pending)
            .takeLast(PENDING_OUTCOME_LIMIT)
    }

    /** Sets the ad source of the pending impression [id], if it differs. */
    fun rememberAdSource(id: String, adSource: String) {
        synchronized(lock) {
            val existing = adsPreferenceHelper.pendingAdOutcomes
            val hit = existing.find { it.id == id } ?: return
            // Returning when nothing changes skips rewriting the persisted list.
            if (hit.adSource == adSource) return
            adsPreferenceHelper.pendingAdOutcomes =
                existing.map { if (it.id == id) it.copy(adSource = adSource) else it }
        }
    }

    /** Moves the pending impression [id] to [placement], if it differs. */
    fun rebind(id: String, placement: AdPlacement) {
        synchronized(lock) {
            val existing = adsPreferenceHelper.pendingAdOutcomes
            val hit = existing.find { it.id == id } ?: return
            if (hit.placement == placement.name) return
            adsPreferenceHelper.pendingAdOutcomes =
                existing.map { if (it.id == id) it.copy(placement = placement.name) else it }
        }
    }

    fun unregister(id: String) {
        synchronized(lock) {
            val existing = adsPreferenceHelper.pendingAdOutcomes
            // An unknown id returns without writing; otherwise every entry with that id is
            // removed.
            if (existing.none { it.id == id }) return
            adsPreferenceHelper.pendingAdOutcomes = existing.filter { it.id != id }
        }
    }

    fun flush() {
        synchronized(lock) {
            // Holding the lock keeps a register or drain from changing the list between read and
            // flush.
            adsPreferenceHelper.flushPendingAdOutcomes(adsPreferenceHelper.pendingAdOutcomes)
        }
    }

    /**
     * Removes and returns the pending outcomes whose ids are not in [retainIds];
     * the outcomes with retained ids stay pending.
     */
    fun drainPendingOutcomes(retainIds: Set<String>): List<PendingAdOutcome> =
        synchronized(lock) {
            val existing = adsPreferenceHelper.pendingAdOutcomes
            // An empty list returns without writing back.
            if (existing.isEmpty()) return emptyList()
            // partition keeps order: ids a, b, c with retainIds {b} keep [b] pending and return
            // [a, c].
            val (retained, drained) = existing.partition { it.id in retainIds }
            adsPreferenceHelper.pendingAdOutcomes = retained
            drained
        }

    private companion object {
        private const val PENDING_OUTCOME_LIMIT = 50
    }
}
