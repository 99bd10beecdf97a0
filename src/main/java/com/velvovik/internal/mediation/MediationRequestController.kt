/*
 * Runs one ad request at a time across two sources, a bidding controller and a waterfall, and
 * picks the winner between them. loadAd stores the request, applies its floor and decides on
 * bidding-only mode. startRequest then raises the floor to the best cached bid and the next
 * waterfall price and posts both sources to the CASHandler. finishRequest waits until both sources
 * are done, compares the best cached bid with the waterfall's next unit, and delivers either the
 * winner or the error with the highest code. A pending priority penalty lets a failed round
 * restart the request instead of failing.
 */
package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.CASUtils
import com.velvovik.internal.bidding.BiddingController
import com.velvovik.internal.content.AdRequest
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError

class MediationRequestController(
    val biddingController: BiddingController,
    val waterfall: Waterfall,
    var priorityPenaltyLeft: Int,
    val waterfallAllowed: Boolean,
) : DebugUnit, MediationAdLoaderWork {

    var currentRequest: AdRequest? = null
    /**
     * Highest price seen during the request; only applyFloor raises it, and finishRequest resets
     * it to 0 once both sources are done.
     */
    var floorCpm = 0.0
    var biddingOnly = false

    override val logTag: String
        get() = currentRequest?.logTag ?: ""

    override fun loadAd(request: MediationAdUnitRequest) {
        currentRequest = request as AdRequest
        applyFloor(request.priceFloor)

        // Bidding-only needs at least one bid task and the cas_mediation_bid_only parameter
        // present, with any value.
        biddingOnly = biddingController.bids.isNotEmpty()
                && request.getParameter("cas_mediation_bid_only") != null
        if (biddingOnly) debug(this, "Request use Bidding Only mode", Log.DEBUG)

        startRequest()
    }

    fun startRequest() {
        if (currentRequest == null) return
        if (priorityPenaltyLeft > 0) {
            if (biddingOnly) {
                biddingController.startIndex = 0
                priorityPenaltyLeft = 0
            } else {
                debug(this, "Begin request with priority ${priorityPenaltyLeft}", Log.VERBOSE)
            }
        }

        var bestBid: LoadTask? = null
        // Ties go to the later bid because the test is "not greater": cached bids of 2.0 and 2.0
        // pick the second, while 3.0 followed by 2.0 keeps 3.0.
        for (bid in biddingController.bids) {
            if (bid.isAdCached()
                && (bestBid == null || !(bestBid.costPerMille > bid.costPerMille))
            ) {
                bestBid = bid
            }
        }
        bestBid?.costPerMille?.let(::applyFloor)

        if (!biddingOnly) {
            waterfall.nextUnit()?.costPerMille?.let(::applyFloor)
            if (waterfallAllowed) {
                waterfall.controller = this
                // An exhausted waterfall restarts at half the start position, using integer
                // division: startPosition 6 or 7 both give position 3.
                if (waterfall.currentPosition >= waterfall.units.size) {
                    waterfall.currentPosition = waterfall.startPosition / 2
                    debug(
                        waterfall,
                        "Begin request from place ${waterfall.currentPosition}",
                        Log.VERBOSE
                    )
                }
                CASHandler.post(waterfall)
            }
        }

        biddingController.controller = this
        // The bidding controller is marked started and posted only when it reports ready.
        if (biddingController.isReady) {
            debug(biddingController, "Begin request", Log.VERBOSE)
            biddingController.started = true
            CASHandler.post(biddingController)
        }
    }

    /**
     * Keeps the maximum: a floor of 1.5 stays 1.5 for price 1.2, then becomes 2.0 for price 2.0.
     */
    fun applyFloor(price: Double) {
        if (floorCpm < price) {
            floorCpm = price
            debug(this, "Apply request floor $price", Log.VERBOSE)
        }
    }

    fun finishRequest() {
        // Each call returns early until the bidding controller is ready and, outside bidding-only
        // mode, the waterfall position has passed its last unit.
        if (!biddingController.isReady) {
            debug(biddingController, "Waiting for completion", Log.DEBUG)
            return
        }
        if (!biddingOnly && waterfall.currentPosition < waterfall.units.size) {
            debug(waterfall, "Waiting for completion", Log.DEBUG)
            return
        }
        val request = currentRequest
        // A missing or inactive request is dropped without any callback.
        if (request == null || !request.isActive) {
            debug(this, "Ad request is lost", Log.DEBUG)
            currentRequest = null
            return
        }

        var bestBid: LoadTask? = null
        for (bid in biddingController.bids) {
            if (bid.isAdCached()
                && (bestBid == null || !(bestBid.costPerMille > bid.costPerMille))
            ) {
                bestBid = bid
            }
        }

        val waterfallWinUnit = if (!biddingOnly) waterfall.nextUnit() else null

        val winUnit: LoadTask?
        val lostUnit: LoadTask?
        val winCore: TaskGroup
        val lostCore: TaskGroup
        // A bid wins unless the waterfall unit costs strictly more: bid 2.0 against waterfall 2.0
        // goes to bidding, and bid 1.9 against 2.0 goes to the waterfall. With no cached bid, the
        // waterfall unit is chosen even if it is null.
        if (bestBid != null && (waterfallWinUnit == null
                    || !(bestBid.costPerMille < waterfallWinUnit.costPerMille))
        ) {
            winCore = biddingController
            lostCore = waterfall
            lostUnit = waterfallWinUnit
            winUnit = bestBid
        } else {
            winCore = waterfall
            lostCore = biddingController
            lostUnit = bestBid
            winUnit = waterfallWinUnit
        }
        floorCpm = 0.0
        if (winUnit == null) {
            // All units failed
            var requestError = AdError(0)
            for (bid in biddingController.bids) {
                bid.error?.let {
                    if (requestError.code < it.code) requestError = it
                }
            }
            for (unit in waterfall.units) {
                unit.error?.let {
                    if (requestError.code < it.code) requestError = it
                }
            }

            // With penalty left, a failed round uses up one step and restarts instead of failing
            // the request.
            if (skipPriorityStep(false)) {
                startRequest()
                return
            }

            currentRequest = null
            request.onFailure(requestError)
            return
        }

        // A win clears any remaining penalty.
        skipPriorityStep(true)
        val ad = winUnit.asMediationAd()
        if (ad == null) {
            debug(this, "Win unit return null from free ad", Log.ERROR)
            // Runs the selection again over the current bid and waterfall state; the floor has
            // already been reset to 0.
            finishRequest()
            return
        }
        if (lostUnit != null) {
            val lostAd = lostUnit.ad
            if (lostAd != null && isDebugLogEnabled(lostCore, Log.DEBUG)) {
                debug(
                    lostCore,
                    "${lostAd.sourceName}: " +
                            "Loss with ${'$' + CASUtils.formatPrice(lostUnit.costPerMille)}",
                    Log.DEBUG
                )
            }
            lostCore.onLost(winUnit)
        }
        if (isDebugLogEnabled(winCore, Log.DEBUG)) {
            debug(
                winCore,
                "${ad.sourceName}: " +
                        "Won with ${'$' + CASUtils.formatPrice(ad.costPerMille)}",
                Log.DEBUG
            )
        }
        winCore.onWon(winUnit, lostUnit)
        // Cleared before onAdLoaded is called; an exception thrown by the callback is logged,
        // except an AssertionError, which is rethrown.
        currentRequest = null
        try {
            request.onAdLoaded(ad, winUnit.unitInfo)
        } catch (e: AssertionError) {
            throw e
        } catch (t: Throwable) {
            debug(this, "On Load success callback failed ${Log.getStackTraceString(t)}", Log.ERROR)
        }
    }

    /**
     * Resets every task in the group whose network source ID matches, then applies the error to it
     * as a penalty.
     */
    fun penalizeUnits(content: TaskGroup, sourceId: Int, error: AdError) {
        for (index in 0 until content.taskCount()) {
            val unit = content.taskAt(index)
            if (unit.networkInfo().source.id == sourceId) {
                unit.reset()
                unit.applyPenalty(error, true)
                debug(unit, "Ad Unit get penalty with error: ${error.message}", Log.WARN)
            }
        }
    }

    /**
     * true clears the penalty and false uses one step; the result is true whenever a penalty was
     * pending. For example, penalty 2 with false becomes 1 and returns true, and penalty 0 returns
     * false. At 0, the waterfall start goes back to 0 unless it is negative, and bidding starts
     * again from index 0.
     */
    fun skipPriorityStep(lastOrWin: Boolean): Boolean {
        if (priorityPenaltyLeft > 0) {
            if (lastOrWin) priorityPenaltyLeft = 0
            else priorityPenaltyLeft--

            if (priorityPenaltyLeft == 0) {
                if (waterfall.startPosition >= 0) waterfall.startPosition = 0
                biddingController.startIndex = 0
            }
            return true
        }
        return false
    }

    fun continueRequest() {
        // When bidding-only or when startRequest already posted the waterfall, this only tries to
        // finish; otherwise it launches the waterfall now, with the same restart-position rule.
        if (biddingOnly || waterfallAllowed) {
            finishRequest()
        } else {
            waterfall.controller = this
            if (waterfall.currentPosition >= waterfall.units.size) {
                waterfall.currentPosition = waterfall.startPosition / 2
                debug(
                    waterfall,
                    "Begin request from place ${waterfall.currentPosition}",
                    Log.VERBOSE
                )
            }
            CASHandler.post(waterfall)
        }
    }
}
