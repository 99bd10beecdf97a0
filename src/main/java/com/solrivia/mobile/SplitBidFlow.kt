/*
 * Runs a two-step bidding flow: a suspend bid loads an ad through AdService, stores the descriptor
 * in the registry under the response's requestId, and returns a BidResult with a normalized
 * expSec; a later load looks up that descriptor by the same requestId and passes it to
 * startRender. The registry holds all mutable state, so load only finds descriptors that an
 * earlier bid registered, and clear empties it. Load failures go through reportLoadError, which
 * logs, calls onFailed and then notifies AdService; renderGuard routes render errors the same way
 * before producing a fallback.
 */
package com.solrivia.mobile

import com.solrivia.mobile.ads.AdService
import com.solrivia.mobile.interstitialads.rethrowToHost
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * 竞价瞬时接口（[BidResult]）共用的 split-bid 流程：统一处理 [bid] / [load] 的配对、校验与错误路由。
 *
 * 可变状态收敛在 [registry]（按 `requestId` 键控），`SplitBidFlow` 自身只持有构造时传入的只读字段。
 */
internal class SplitBidFlow<T : Any> constructor(
    private val scope: CoroutineScope,
    private val adService: AdService,
    private val flowLog: (stage: String, error: String?) -> Unit,
    private val reportScope: CoroutineScope,
    private val isDestroyed: () -> Boolean,
    private val onFailed: (String) -> Unit,
    private val startRender: (requestId: String, descriptor: T) -> Unit,
    private val loadBlocked: () -> String? = { null },
) {
    /** 把 LOSS / WIN / 释放通知转发给 [adService]；返回 false 时抛出 "evaluate failed"。 */
    private val registry = SplitBidRegistry<T>(
        scope = scope,
        flowLog = flowLog,
        reportScope = reportScope,
        reportLoss = { event, reason, winnerPrice -> check(adService.notifyBidLoss(event, reason, winnerPrice)) { "evaluate failed" } },
        reportWin = { event -> check(adService.notifyBidWin(event)) { "evaluate failed" } },
        releaseEvent = { event -> check(adService.releaseBid(event)) { "evaluate failed" } },
    )

    /**
     * 回调式 bid：实例已销毁时直接回调 Failure；[doBid] 被取消或抛错时同样以 Failure 回调，[callback] 至多触发一次。
     */
    fun bid(callback: (BidResult) -> Unit, doBid: suspend () -> BidResult) {
        val answer = OneShotAnswer(callback)
        if (isDestroyed()) {
            answer(BidResult.Failure(DESTROYED_ERROR)); return // bid 前销毁
        }
        // A normal finish leaves cause null, so only cancellation or an escaped exception answers
        // here; for example, doBid throwing IllegalStateException("timeout") yields
        // Failure("timeout").
        scope.launch { answer(doBid()) }.invokeOnCompletion { cause ->
            if (cause is CancellationException) answer(BidResult.Failure(DESTROYED_ERROR)) // bid 途中销毁
            else if (cause != null) answer(BidResult.Failure(cause.message ?: "bid failed")) // doBid 逃逸异常
        }
    }

    /**
     * 分步竞价的 bid 流程：已 won 待 load 时拒绝新 bid；成功时以 requestId 为键暂存 descriptor，
     * 并把 [BidResult] 的 expSec 归一为 TTL 保底值后返回。
     *
     * @param descriptorOf 把 success [AdService.Result] 映射成对应的 descriptor。
     */
    suspend fun bid(loadParams: AdService.LoadParams, descriptorOf: (AdService.Result.Success) -> T): BidResult {
        if (isDestroyed()) return BidResult.Failure(DESTROYED_ERROR)
        // Running in scope ties the bid to the flow's lifetime; if scope is cancelled, await
        // throws CancellationException to the caller instead of returning a Failure.
        return scope.async {
            flowLog("bidding-bid-start", null)
            // 已有 won descriptor 待 load 时拒绝，避免其被新 bid 顶替
            if (registry.hasWonBidPending()) return@async bidFailure(WON_BID_PENDING_ERROR)
            when (val result = adService.load(loadParams)) {
                is AdService.Result.Success -> {
                    // A Success without responseInfo falls back to a default ResponseData, which
                    // still has to pass the requestId check below.
                    val responseInfo = result.loadResult.responseInfo ?: ResponseData()
                    val requestId = responseInfo.requestId ?: return@async bidFailure("requestId is null")
                    // 就地回填归一后的 expSec
                    val bidResult = BidResult.Success(responseInfo.copy(expSec = BidTtl.resolveSec(responseInfo.expSec)))
                    // descriptorOf runs before put, even when put then refuses the entry.
                    if (!registry.put(requestId, descriptorOf(result), bidResult)) {
                        // 注册被拒：对本次 bid 上报 LOSS，并以 Failure 返回
                        releaseRejectedBid(requestId)
                        return@async bidFailure(WON_BID_PENDING_ERROR)
                    }
                    flowLog("bidding-bid-success", null)
                    bidResult
                }
                is AdService.Result.Failure -> {
                    flowLog("bidding-bid-failure", result.error)
                    // A null error from AdService is logged as null but returned as "unknown
                    // error".
                    BidResult.Failure(result.error ?: "unknown error")
                }
            }
        }.await()
    }

    /** 对被拒的 bid 在 [reportScope] 中异步上报 LOSS（best-effort，结果与异常只记日志）。 */
    private fun releaseRejectedBid(requestId: String) {
        // Runs in reportScope rather than scope, and runCatching keeps a reporting failure from
        // reaching the bid caller.
        reportScope.launch {
            runCatching {
                // Reported with reason "expired" and winner price 0.0; check turns a false return
                // into IllegalStateException("evaluate failed"), which onFailure logs.
                check(adService.notifyBidLoss(requestId, "expired", 0.0)) { "evaluate failed" }
            }.onSuccess {
                flowLog("bidding-bid-loss", "rejected")
            }.onFailure { e ->
                flowLog("bidding-bid-loss", "failed: ${e.message}")
            }
        }
    }

    // Shared by the rejection paths so that each one logs bidding-bid-failure with the same
    // message it returns.
    private fun bidFailure(error: String): BidResult.Failure {
        flowLog("bidding-bid-failure", error)
        return BidResult.Failure(error)
    }

    /** 分步竞价的 load 流程：销毁 / 展示受限 / 无效 result / 无对应 descriptor 时派发失败，否则认领 won
     *  descriptor 并交给 [startRender]。 */
    fun load(bidResult: BidResult.Success) {
        // 已销毁时只同步回调 onFailed，不进入其余分支
        if (isDestroyed()) {
            // Unlike the other failure branches, this one calls onFailed synchronously and skips
            // adService.onAdError.
            try {
                onFailed(DESTROYED_ERROR)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                flowLog("publisher-callback-threw", "onFailed: ${e.message}")
                rethrowToHost(e)
            }
            return
        }
        // The default loadBlocked returns null, so load is only blocked when a caller supplies a
        // check that returns a message.
        loadBlocked()?.let { error ->
            scope.launch { reportLoadError(error) }
            return
        }
        val requestId = bidResult.responseData.requestId ?: run {
            scope.launch { reportLoadError("Load failure: invalid bidResult, requestId is null") }
            return
        }
        // A requestId that no successful bid registered yields null here and fails the load
        // asynchronously.
        val descriptor = registry.consume(requestId) ?: run {
            scope.launch { reportLoadError("Load failure: loaded result not found for request $requestId") }
            return
        }
        flowLog("bidding-load-start", null)
        // startRender runs synchronously on the thread that called load.
        startRender(requestId, descriptor)
    }

    /** load 错误统一入口：记录 `bidding-load` 日志、回调 [onFailed]（其抛错记日志后交给 rethrowToHost），
     *  再通知 `adService.onAdError`。 */
    suspend fun reportLoadError(error: String) {
        flowLog("bidding-load", error)
        // A CancellationException is rethrown so coroutine cancellation still propagates; any
        // other error thrown by the publisher callback is logged before it goes to rethrowToHost.
        try { onFailed(error) } catch (e: CancellationException) { throw e } catch (e: Throwable) { flowLog("publisher-callback-threw", "onFailed: ${e.message}"); rethrowToHost(e) }
        adService.onAdError(error)
    }

    /** 销毁与 won 待 load 两类失败的固定文案。 */
    companion object {
        const val DESTROYED_ERROR = "Instance is destroyed"
        const val WON_BID_PENDING_ERROR = "previous won bid is pending load"
    }

    /** 清空 descriptor 注册表。*/
    fun clear() = registry.clear()

    /**
     * [render] 抛错时先经 [reportLoadError] 上报，再交由 [onError] 产出结果；
     * [CancellationException] 原样抛出以贯通协程取消。
     */
    suspend fun <R : Any> renderGuard(onError: suspend (Throwable) -> R, render: suspend () -> R): R = try {
        render()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // 先 reportLoadError，再 onError
        reportLoadError("Load failure: render failed: ${e.message}")
        // onError receives the original throwable, and its value becomes renderGuard's result.
        onError(e)
    }
}
