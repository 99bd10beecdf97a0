package com.dalsaLix.manager.ads.reach

import com.dalsaLix.manager.ads.AdsManager
import com.dalsaLix.storage.domain.model.analytics.AdsAnalyticsBuckets
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.utils.debug.SentryHelper
import io.sentry.SentryLevel
import org.telegram.messenger.ApplicationLoader
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicIntegerArray

/**
 * Tracks why ads have not started yet and reports blocks and the first start.
 *
 * WAIT blocks are held back and only reported if they are still pending when the app goes to
 * the background.
 */
object AdsStartTracker {

    @Volatile
    private var hasStarted = false

    @Volatile
    private var lastBlock: AdsStartBlock? = null

    @Volatile
    private var pendingWait: PendingWait? = null

    /** Each block/source pair is reported only once. */
    private val reportedBlocks =
        AtomicIntegerArray(AdsStartBlock.entries.size * AdsStartSource.entries.size)

    @JvmStatic
    fun onBlocked(block: AdsStartBlock, source: AdsStartSource) {
        // Only blocks seen while ads are stopped count, and REPEAT blocks are ignored entirely.
        if (!AdsManager.isStopped || block.kind == AdsStartBlock.Kind.REPEAT) {
            return
        }

        // The ledger records every block, even after the first start; the rest only runs before
        // it.
        AdsDayLedger.onStartBlocked(block)
        if (hasStarted) {
            return
        }

        // lastBlock keeps the block that explaining() picks, and it is sent with the first start.
        lastBlock = AdsStartBlock.explaining(lastBlock, block)

        // A newer WAIT replaces any pending one; any other block clears it and is reported at
        // once.
        if (block.kind == AdsStartBlock.Kind.WAIT) {
            pendingWait = PendingWait(block, source)
        } else {
            pendingWait = null
            report(block, source)
        }
    }

    fun onAdsStarted(source: AdsStartSource) {
        // Read once so the ledger bucket and the start event use the same value.
        val msSinceUiAwaitingStart = AdsDayLedger.msSinceUiAwaitingStart()
        AdsDayLedger.onAdsStarted(
            AdsAnalyticsBuckets.loadDurationBucket(msSinceUiAwaitingStart)
        )
        // Any start drops a pending WAIT, so it is never reported afterwards.
        pendingWait = null
        if (hasStarted) {
            return
        }

        hasStarted = true
        AdsReachAnalytics.send(
            AnalyticsEvent.AdsStartDone(
                source.rawName,
                lastBlock?.rawName ?: "none",
                msSinceUiAwaitingStart
            )
        )
    }

    /**
     * Reports a WAIT block that is still pending when the app goes to the background.
     */
    fun onAppBackgrounded() {
        // Cleared before the checks, so a pending WAIT is considered at most once.
        val pending = pendingWait ?: return
        pendingWait = null

        // Ads may have started or resumed since the WAIT was recorded.
        if (hasStarted || !AdsManager.isStopped) {
            return
        }
        report(pending.block, pending.source)

        // A consent info request still loading after CONSENT_INFO_STUCK_MS while online also
        // goes to Sentry.
        if (pending.block == AdsStartBlock.CONSENT_INFO_LOADING &&
            AdsDayLedger.msSinceUiAwaitingStart() >= CONSENT_INFO_STUCK_MS &&
            ApplicationLoader.isNetworkOnline()
        ) {
            SentryHelper.captureIssue(
                "ads_consent_info_stuck",
                "The consent info request never answered, ads did not start",
                mapOf("source" to pending.source.rawName),
                level = SentryLevel.WARNING
            )
        }
    }

    private fun report(block: AdsStartBlock, source: AdsStartSource) {
        // The slot is block.ordinal * sourceCount + source.ordinal; with 7 sources, block 2 from
        // source 3 is slot 17. compareAndSet keeps the report once-only across threads.
        if (!reportedBlocks.compareAndSet(
                block.ordinal * AdsStartSource.entries.size + source.ordinal,
                0,
                1
            )
        ) {
            return
        }

        AdsReachAnalytics.send(
            AnalyticsEvent.AdsStartBlocked(
                block.rawName,
                source.rawName,
                AdsDayLedger.msSinceUiAwaitingStart()
            )
        )
    }

    private class PendingWait(
        val block: AdsStartBlock,
        val source: AdsStartSource
    )

    /**
     * 30 000 ms.
     */
    private val CONSENT_INFO_STUCK_MS = TimeUnit.SECONDS.toMillis(30)
}
