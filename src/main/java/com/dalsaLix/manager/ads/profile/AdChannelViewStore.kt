package com.dalsaLix.manager.ads.profile

import com.dalsaLix.storage.domain.model.advertisement.AdChannelViewRecord

/**
 * In-memory state of open channel screens, and the rule that turns a close into a counted view:
 * the channel's last screen closes after at least [MIN_DWELL_MS], and not within [SAME_VISIT_MS]
 * of its previous counted view. Times are the monotonic clock's.
 */
class AdChannelViewStore {

    private class OpenChannel(val username: String, val openedAtMs: Long) {
        var depth = 1
    }

    private val open = HashMap<Long, OpenChannel>()
    private val lastCountedAtMs = HashMap<Long, Long>()

    sealed class CloseOutcome {
        object NotTracked : CloseOutcome()
        class StillOpen(val depth: Int) : CloseOutcome()
        class TooShort(val dwellMs: Long) : CloseOutcome()
        class SameVisit(val sinceCountedMs: Long) : CloseOutcome()
        class Counted(val records: List<AdChannelViewRecord>, val opens: Int) : CloseOutcome()
    }

    /** Returns how many screens of the channel are open now. */
    @Synchronized
    fun onOpened(channelId: Long, username: String, nowMs: Long): Int {
        val entry = open[channelId]
        if (entry == null) {
            open[channelId] = OpenChannel(username, nowMs)
            return 1
        }
        entry.depth++
        return entry.depth
    }

    /** [storedViews] is read only when the view is counted. */
    @Synchronized
    fun onClosed(channelId: Long, nowMs: Long, storedViews: () -> List<AdChannelViewRecord>): CloseOutcome {
        val entry = open[channelId] ?: return CloseOutcome.NotTracked
        if (--entry.depth > 0) return CloseOutcome.StillOpen(entry.depth)
        open.remove(channelId)
        val dwellMs = nowMs - entry.openedAtMs
        if (dwellMs < MIN_DWELL_MS) return CloseOutcome.TooShort(dwellMs)
        val sinceCountedMs = lastCountedAtMs[channelId]?.let { entry.openedAtMs - it }
        if (sinceCountedMs != null && sinceCountedMs < SAME_VISIT_MS) {
            lastCountedAtMs[channelId] = nowMs
            return CloseOutcome.SameVisit(sinceCountedMs)
        }
        lastCountedAtMs[channelId] = nowMs
        val views = storedViews()
        val previous = views.firstOrNull { it.channelId == channelId }
        val opens = (previous?.opens ?: 0) + 1
        val counted = AdChannelViewRecord(channelId, entry.username, opens)
        val records = if (previous == null) views + counted else views.map { if (it.channelId == channelId) counted else it }
        return CloseOutcome.Counted(records, opens)
    }

    @Synchronized
    fun getOpenCount(): Int = open.size

    @Synchronized
    fun forgetOpenState() {
        open.clear()
        lastCountedAtMs.clear()
    }

    companion object {
        const val MIN_DWELL_MS = 2_000L
        const val SAME_VISIT_MS = 10 * 60_000L

        /** [current] less the [reported] opens, channel by channel; channels left with none are dropped. */
        fun afterReport(current: List<AdChannelViewRecord>, reported: List<AdChannelViewRecord>): List<AdChannelViewRecord> {
            val reportedOpens = reported.groupBy { it.channelId }.mapValues { (_, records) -> records.sumOf { it.opens } }
            return current.mapNotNull { record ->
                val left = record.opens - (reportedOpens[record.channelId] ?: 0)
                if (left > 0) record.copy(opens = left) else null
            }
        }
    }
}
