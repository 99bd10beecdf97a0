/*
 * Drives banner split bidding by handing bid, load and clear calls to a SplitBidFlow and passing
 * its render and failure events out through settable callbacks. The flow is built once with
 * lambdas that read isDestroyed, onFailed and onRender each time they run. Log sends run on
 * reportScope, and awaitReports hands that scope to drainReports with a 2000 ms limit.
 */
package com.solrivia.mobile.bannerads

import com.solrivia.mobile.BidResult
import com.solrivia.mobile.SplitBidFlow
import com.solrivia.mobile.ads.AdService
import com.solrivia.mobile.ads.AdSize
import com.solrivia.mobile.solriviaMain
import com.solrivia.mobile.solriviaNowMs
import com.solrivia.mobile.drainReports
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class BannerSplitBidController(
    private val adService: AdService,
    private val scope: CoroutineScope,
    private val reportScope: CoroutineScope,
) {
    /**
     * Volatile so the flow's isDestroyed lambda sees the write from destroy, even when it runs on
     * another thread.
     */
    @Volatile private var isDestroyed = false
    /**
     * The lambdas read onFailed and onRender when they fire, so callers may set them after
     * construction; while they are null, events are dropped.
     */
    private val flow: SplitBidFlow<ShowDescriptor> = SplitBidFlow(
        scope = scope,
        adService = adService,
        flowLog = FlowCallback(this),
        reportScope = reportScope,
        isDestroyed = { isDestroyed },
        onFailed = { error -> onFailed?.invoke(error) },
        startRender = { requestId, descriptor -> onRender?.invoke(requestId, descriptor) }
    )

    var onRender: ((String, ShowDescriptor) -> Unit)? = null
    var onFailed: ((String) -> Unit)? = null

    /**
     * SupervisorJob keeps one failed child from cancelling its siblings, and crashHandler receives
     * uncaught errors.
     */
    constructor(adService: AdService) : this(
        adService,
        CoroutineScope(
            solriviaMain + CoroutineName("SolriviaBannerSplitBid") + SupervisorJob() + crashHandler
        ),
        CoroutineScope(
            solriviaMain +
                CoroutineName("SolriviaBannerSplitBidReports") +
                SupervisorJob() +
                crashHandler
        )
    )

    internal fun bid(callback: (BidResult) -> Unit, doBid: suspend () -> BidResult) {
        flow.bid(callback, doBid)
    }

    suspend fun bid(loadParams: AdService.LoadParams): BidResult {
        // The mapper casts its argument to Success, so it depends on the flow calling it only with
        // successful results. A null adSize falls back to BANNER_320x50.
        return flow.bid(loadParams) { result ->
            ShowDescriptor(
                adSize = loadParams.adSize ?: AdSize.BANNER_320x50,
                result = result as AdService.Result.Success
            )
        }
    }

    fun load(bidResult: BidResult.Success) {
        flow.load(bidResult)
    }

    fun destroy() {
        // The early return makes repeat calls no-ops, so flow.clear runs only on the first call.
        if (isDestroyed) return
        isDestroyed = true
        flow.clear()
    }

    suspend fun awaitReports() {
        drainReports(reportScope, REPORT_DRAIN_MS)
    }

    class ShowDescriptor internal constructor(
        val adSize: AdSize,
        val result: AdService.Result.Success,
    ) {
        val loadResult: AdService.LoadResult get() = result.loadResult
    }

    internal suspend fun routeDisplayTracking(requestId: String) {
        // A false return from setDisplayedBid is only logged and does not stop the caller.
        if (!adService.setDisplayedBid(requestId)) {
            flowLog("bidding-load", "setDisplayedBid evaluate failed")
        }
    }

    internal suspend fun <R : Any> renderGuard(
        onError: suspend (Throwable) -> R,
        render: suspend () -> R
    ): R = flow.renderGuard(onError, render)

    internal fun flowLog(event: String, error: String? = null) {
        // The time is read before launch, so the log records when the event happened rather than
        // when the coroutine runs.
        val time = solriviaNowMs()
        reportScope.launch {
            adService.sendLog(
                event = event,
                requestId = null,
                splitBidId = null,
                createdAtClientTime = time,
                error = error
            )
        }
    }

    private companion object {
        private const val REPORT_DRAIN_MS: Long = 2_000L
        /**
         * Only prints the stack trace and does not rethrow, so the scope keeps running.
         */
        private val crashHandler = CoroutineExceptionHandler { _, t -> t.printStackTrace() }
    }
}
