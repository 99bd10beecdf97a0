/*
 * Keeps per-network OK/SUSPECT/BLOCK verdicts tied to one device boot, and every function returns
 * a new NetworkVerdicts instead of changing one. Call forBoot first with the current boot count
 * and wall time, so that a new boot keeps only operator-keyed entries. After that, put records
 * verdicts and fresh reads them back, with both using maxAge to drop old entries.
 */
package com.dalsaLix.storage.domain.model.connection

import kotlin.math.abs

internal object NetworkVerdictBook {
    private val BOOT_WALL_TIME_TOLERANCE_MS = java.util.concurrent.TimeUnit.MINUTES.toMillis(2)
    private val FUTURE_TOLERANCE_MS = java.util.concurrent.TimeUnit.MINUTES.toMillis(5)
    private val UNTRACKED_NETWORKS = setOf("none", "unknown")

    fun operatorKey(mccMnc: String): String = "operator:" + mccMnc

    /** На новой загрузке сохраняем только вердикты операторов (ключи с префиксом "operator:"). */
    fun forBoot(book: NetworkVerdicts, bootCount: Int, wallTime: Long): NetworkVerdicts = if (isSameBoot(book, bootCount, wallTime)) {
        book
    } else {
        NetworkVerdicts(
            bootCount = bootCount,
            bootWallTime = wallTime,
            byNetwork = book.byNetwork.filterKeys { it.startsWith("operator:") }
        )
    }

    fun fresh(book: NetworkVerdicts, network: String, now: Long, maxAge: Long): NetworkVerdict? {
        val verdict = book.byNetwork[network] ?: return null
        return verdict.takeIf { isFresh(it, now, maxAge) }
    }

    /** Оставляет до 15 самых свежих прочих вердиктов и добавляет новый для [network]. */
    fun put(book: NetworkVerdicts, network: String, kind: NetworkVerdictKind, now: Long, maxAge: Long): NetworkVerdicts {
        // Empty names and "none" or "unknown" are never recorded, and the book comes back
        // unchanged.
        if (network.isEmpty() || network in UNTRACKED_NETWORKS) return book
        // The old entry for this network is removed before the cap of 15, so the result holds at
        // most 16 entries.
        return book.copy(
            byNetwork = book.byNetwork.entries
                .filter { it.key != network && isFresh(it.value, now, maxAge) }
                .sortedByDescending { it.value.at }
                .take(15)
                .associate { it.key to it.value } + (network to NetworkVerdict(kind, now))
        )
    }

    /**
     * With now=1000 and maxAge=500, a verdict at 600 is fresh, but one at 500 is not.
     */
    private fun isFresh(verdict: NetworkVerdict, now: Long, maxAge: Long): Boolean = verdict.at <= now + FUTURE_TOLERANCE_MS && now - verdict.at < maxAge

    /**
     * A wall time of 0 means no boot is recorded, and a count of -1 on either side skips the count
     * check.
     */
    private fun isSameBoot(verdicts: NetworkVerdicts, bootCount: Int, wallTime: Long): Boolean = verdicts.bootWallTime != 0L &&
        abs(verdicts.bootWallTime - wallTime) <= BOOT_WALL_TIME_TOLERANCE_MS &&
        (verdicts.bootCount == -1 || bootCount == -1 || verdicts.bootCount == bootCount)
}
