// Stand-in for the CAS mediation SDK's BiddingController, written from its caller
// (MediationRequestController): a request's bids, loaded together from the start index; once none
// is loading the controller goes on with the request.
package com.velvovik.internal.bidding

import android.util.Log
import com.velvovik.internal.mediation.LoadTask
import com.velvovik.internal.mediation.MediationRequestController
import com.velvovik.internal.mediation.TaskGroup
import com.velvovik.internal.mediation.TaskHandler
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.debug
import java.lang.ref.WeakReference

class BiddingController(val bids: List<LoadTask>) : TaskGroup, TaskHandler, Runnable {

    var controller: MediationRequestController? = null

    /** The first bid that a request loads; a priority penalty moves it down. */
    var startIndex = 0

    /** Set while the bids of a request load. */
    var started = false

    /** No bid is loading. */
    val isReady: Boolean
        get() = bids.none { it.isLoading() }

    override val logTag: String
        get() = "Bidding"

    init {
        bids.forEach { it.ownerRef.ref = WeakReference(this) }
    }

    override fun run() {
        for (index in startIndex until bids.size) {
            val bid = bids[index]
            if (!bid.isLoading() && !bid.isAdCached()) bid.load(controller?.currentRequest)
        }
        if (isReady) finish()
    }

    override fun onTaskFinished(task: LoadTask, success: Boolean) {
        if (isReady) finish()
    }

    private fun finish() {
        started = false
        controller?.continueRequest()
    }

    /** The highest loaded bid. */
    override fun getBestCachedUnit(): LoadTask? =
        bids.filter { it.isAdCached() }.maxByOrNull { it.costPerMille }

    override fun taskCount(): Int = bids.size

    override fun taskAt(index: Int): LoadTask = bids[index]

    override fun onWon(winUnit: LoadTask, lostUnit: LoadTask?) {
        debug("Won by ${winUnit.logTag}", Log.VERBOSE)
        bids.forEach { if (it !== winUnit) noticeLoss(it, winUnit) }
    }

    override fun onLost(winUnit: LoadTask) {
        bids.forEach { noticeLoss(it, winUnit) }
    }

    /** A loaded bid hears the price and network that beat it. */
    private fun noticeLoss(bid: LoadTask, winUnit: LoadTask) {
        val ad = bid.ad as? MediationAdBid ?: return
        if (bid.isAdCached()) ad.noticeLoss(0, winUnit.costPerMille, winUnit.source)
    }
}
