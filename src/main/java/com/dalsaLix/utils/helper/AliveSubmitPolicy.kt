package com.dalsaLix.utils.helper

import java.util.LinkedHashMap
import java.util.LinkedHashSet

/**
 * Decision state of the alive submit in `AliveHelper`. It has no Android or RxJava
 * dependency and no synchronization.
 */
internal class AliveSubmitPolicy(private val elapsedRealtime: () -> Long) {
    class Ticket(val userId: Long, val fingerprint: String)

    sealed interface PremiumText {
        /** The text to submit; null when there is none. */
        class Ready(val text: String?) : PremiumText

        /** A Premium user whose premium promo is not loaded yet. */
        object Loading : PremiumText
    }

    class Completion(val shouldStore: Boolean, val shouldRecheck: Boolean)

    enum class Outcome { DELIVERED, FAILED, REFUSED, NOT_SENT }

    private class Seen(val userId: Long, val isPremium: Boolean)

    /**
     * The last user id and Premium flag seen per account, used to detect a new Premium session.
     */
    private val lastSeen = LinkedHashMap<Int, Seen>()
    /**
     * Per account, the promo object present when the current Premium session started.
     */
    private val stalePromos = LinkedHashMap<Int, Any?>()
    /**
     * Held only in memory and never cleared, so a refused snapshot stays blocked while this
     * instance lives.
     */
    private val refused = LinkedHashSet<Pair<Long, String>>()
    /**
     * At most one submit is in flight at a time.
     */
    private var inFlight: Ticket? = null
    private var inFlightSince = 0L
    private var isRecheckPending = false

    /**
     * Resolves the Premium status text of an account. When a new Premium session starts
     * (another user, or Free → Premium), the promo object seen at that moment is marked
     * stale, so its text is not submitted until a different promo object arrives.
     */
    fun premiumText(
        account: Int,
        clientUserId: Long,
        isPremium: Boolean,
        promo: Any?,
        rawText: String?,
    ): PremiumText {
        val previous = lastSeen.put(account, Seen(clientUserId, isPremium))
        // On the first call for an account there is no previous entry, so this is not a new
        // session and the promo seen then is accepted.
        val startedNewPremiumSession = previous?.let {
            isPremium && (it.userId != clientUserId || !it.isPremium)
        } ?: false
        if (startedNewPremiumSession) stalePromos[account] = promo
        if (!isPremium) return PremiumText.Ready(null)

        if (promo == null) return PremiumText.Loading
        // The promo object that was present when the Premium session started is stale.
        if (promo === stalePromos[account]) return PremiumText.Ready(null)
        // Blank text is submitted as null.
        return PremiumText.Ready(rawText?.takeIf(String::isNotBlank))
    }

    /**
     * Returns a ticket when the snapshot differs from [storedFingerprint], was not refused
     * for this user and no other submit is in flight; otherwise returns null and, while a
     * submit is in flight, remembers that a recheck is due.
     */
    fun decide(clientUserId: Long, fingerprint: String, storedFingerprint: String): Ticket? {
        val current = inFlight
        if (current != null) {
            // For example, a submit started at 1_000 ms is expired at 301_000 ms (300_000 ≥
            // timeout), and a new ticket replaces it.
            val expired = elapsedRealtime() - inFlightSince >= IN_FLIGHT_TIMEOUT_MS
            if (!expired) {
                isRecheckPending = true
                return null
            }
        }
        // This runs after the in-flight check, so an event during a submit still marks a recheck
        // even when nothing changed.
        if (fingerprint == storedFingerprint) return null
        if ((clientUserId to fingerprint) in refused) return null

        val ticket = Ticket(clientUserId, fingerprint)
        inFlight = ticket
        inFlightSince = elapsedRealtime()
        // The new ticket covers the current state, so an earlier pending recheck is dropped.
        isRecheckPending = false
        return ticket
    }

    fun finish(ticket: Ticket, outcome: Outcome): Completion {
        // A ticket replaced after the timeout finishes with no store and no recheck.
        if (inFlight !== ticket) return Completion(shouldStore = false, shouldRecheck = false)
        inFlight = null
        // Only REFUSED is remembered; FAILED and NOT_SENT leave the snapshot eligible again.
        if (outcome == Outcome.REFUSED) refused += ticket.userId to ticket.fingerprint
        val recheck = isRecheckPending
        isRecheckPending = false
        return Completion(
            shouldStore = outcome == Outcome.DELIVERED,
            shouldRecheck = recheck,
        )
    }

    private companion object {
        /** After this time an unfinished submit no longer blocks a new one. */
        private const val IN_FLIGHT_TIMEOUT_MS = 300_000L
    }
}
