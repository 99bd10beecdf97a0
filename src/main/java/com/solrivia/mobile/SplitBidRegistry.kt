package com.solrivia.mobile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The bids waiting to be loaded, by request id. A bid that is not loaded within its TTL is reported
 * lost as expired; the bid's own notifyWin/notifyLoss report the auction's outcome; the ones left
 * at [clear] are released.
 */
internal class SplitBidRegistry<T : Any>(
    private val scope: CoroutineScope,
    private val flowLog: (stage: String, error: String?) -> Unit,
    private val reportScope: CoroutineScope,
    private val reportLoss: suspend (event: String, reason: String, winnerPrice: Double) -> Unit,
    private val reportWin: suspend (event: String) -> Unit,
    private val releaseEvent: suspend (event: String) -> Unit,
) {
    private class Entry<T>(val descriptor: T, val expiry: Job)

    private val lock = SyncLock()
    private val entries = LinkedHashMap<String, Entry<T>>()

    fun hasWonBidPending(): Boolean = lock.withLock { entries.isNotEmpty() }

    /** Keeps [descriptor] until it is loaded or expires; false when another bid is pending. */
    fun put(requestId: String, descriptor: T, bidResult: BidResult.Success): Boolean = lock.withLock {
        if (entries.isNotEmpty()) return@withLock false
        val ttlMs = BidTtl.resolveSec(bidResult.responseData.expSec) * 1000L
        val expiry = scope.launch {
            delay(ttlMs)
            if (lock.withLock { entries.remove(requestId) } != null) {
                bidResult.expire()
                report("bidding-bid-expired") { reportLoss(requestId, "expired", 0.0) }
            }
        }
        bidResult.onWin = { report("bidding-bid-win") { reportWin(requestId) } }
        bidResult.onLoss = { winner, price ->
            val lost = lock.withLock { entries.remove(requestId) }
            if (lost != null) {
                lost.expiry.cancel()
                report("bidding-bid-loss") { reportLoss(requestId, winner, price) }
            }
        }
        entries[requestId] = Entry(descriptor, expiry)
        true
    }

    /** Takes the bid out for loading (the mediation reports the win); null when there is none for [requestId]. */
    fun consume(requestId: String): T? {
        val entry = lock.withLock { entries.remove(requestId) } ?: return null
        entry.expiry.cancel()
        return entry.descriptor
    }

    fun clear() {
        val left = lock.withLock { entries.toMap().also { entries.clear() } }
        left.forEach { (requestId, entry) ->
            entry.expiry.cancel()
            report("bidding-bid-release") { releaseEvent(requestId) }
        }
    }

    private fun report(stage: String, block: suspend () -> Unit) {
        reportScope.launch {
            runCatching { block() }.onFailure { flowLog(stage, "failed: ${it.message}") }
        }
    }
}
