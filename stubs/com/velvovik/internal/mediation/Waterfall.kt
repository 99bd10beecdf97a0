// Stand-in for the CAS mediation SDK's Waterfall, written from its caller
// (MediationRequestController): a request's units in price order, loaded one after another from
// the current position until one holds an ad or the next unit's floor is under the request's.
package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.mediation.debug
import com.velvovik.sdk.base.CASHandler
import java.lang.ref.WeakReference

class Waterfall(val units: List<LoadTask>) : TaskGroup, TaskHandler, Runnable {

    var controller: MediationRequestController? = null

    /** The unit that loads next; at the end (the size) the waterfall is done. */
    var currentPosition = units.size

    /** Where a new request begins; a priority penalty moves it down. */
    var startPosition = 0

    override val logTag: String
        get() = "Waterfall"

    init {
        units.forEach { it.ownerRef.ref = WeakReference(this) }
    }

    /** The first unit, in price order, that holds a loaded ad. */
    fun nextUnit(): LoadTask? = units.firstOrNull { it.isAdCached() }

    override fun getBestCachedUnit(): LoadTask? = nextUnit()

    override fun run() {
        val floor = controller?.floorCpm ?: 0.0
        while (currentPosition < units.size) {
            val unit = units[currentPosition]
            // A loaded unit, or one whose floor is under the request's, ends the waterfall.
            if (unit.isAdCached() || unit.request.floorPrice < floor) {
                currentPosition = units.size
                break
            }
            if (!unit.isLoading()) unit.load(controller?.currentRequest)
            return
        }
        controller?.finishRequest()
    }

    override fun onTaskFinished(task: LoadTask, success: Boolean) {
        if (currentPosition < units.size && units[currentPosition] === task) {
            currentPosition = if (success) units.size else currentPosition + 1
        }
        CASHandler.post(this)
    }

    override fun taskCount(): Int = units.size

    override fun taskAt(index: Int): LoadTask = units[index]

    override fun onWon(winUnit: LoadTask, lostUnit: LoadTask?) {
        debug("Won by ${winUnit.logTag}", Log.VERBOSE)
    }

    /** A unit that lost keeps its ad for the next request. */
    override fun onLost(winUnit: LoadTask) {
        debug("Lost to ${winUnit.logTag}", Log.VERBOSE)
    }
}
