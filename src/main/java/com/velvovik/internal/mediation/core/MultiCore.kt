/*
 * Runs a waterfall over several CoreUnit loaders for one ad request, deciding which units to load,
 * which cached ad wins and how floors move between attempts. loadAd stores the request and posts
 * this object to CASHandler; run then calls processLoad under a lock. Each unit reports back
 * through onTaskFinished, which logs analytics, adjusts the unit's floor and posts another
 * processLoad pass. The scan therefore repeats until an ad is delivered, the request fails or the
 * request is replaced. removeUnitsFor shrinks the unit list and can hand the controller over to a
 * SingleCoreHandler.
 */
package com.velvovik.internal.mediation.core

import android.util.Log
import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.content.ContentLoadException
import com.velvovik.internal.content.UnitParameters
import com.velvovik.internal.main.AdapterRegistry
import com.velvovik.internal.main.ControllerState
import com.velvovik.internal.main.FormatController
import com.velvovik.internal.mediation.LoadTask
import com.velvovik.internal.mediation.NetworkUnitInfo
import com.velvovik.internal.mediation.TaskHandler
import com.velvovik.internal.services.ErrorReport
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import java.lang.ref.WeakReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Unit position matters: the load scan, the winner tie-break and the flow index all work by list
 * index.
 */
internal class MultiCore(
    private val units: ArrayList<CoreUnit>,
    private val config: CoreConfig
) : CoreTaskHandler, TaskHandler, Runnable {

    /**
     * Prefers the pending request's format label, then the first unit's, so logs stay labelled
     * after the request is cleared.
     */
    override val logTag: String
        get() = request?.format?.label
            ?: units.firstOrNull()?.request?.format?.label
            ?: "None"

    override val loaderWork: MediationAdLoaderWork? get() = null

    /**
     * Last OwnerAd handed out; while it has not expired, no new owner is created for a later
     * request.
     */
    private var ownerAd: OwnerAd? = null
    /**
     * Pending request; null means nothing is waiting for a result, and processLoad then does
     * nothing.
     */
    private var request: AdRequest? = null
    /**
     * Start position of the load scan, or -1 when optimizeLoad is off; in that case the scan
     * always starts at 0 and the position is never updated.
     */
    private var flowIndex = if (config.optimizeLoad) 0 else -1

    /**
     * Serializes processLoad passes; getBestCachedUnit only tries it and proceeds even when it is
     * held.
     */
    private val lock = ReentrantLock()

    init {
        units.isEmpty()

        // Each unit gets a weak reference to this core, so units can reach it without keeping it
        // alive.
        units.forEach {
            it.ownerRef.ref = WeakReference(this)
        }
    }

    override fun loadAd(request: MediationAdUnitRequest) {
        // A request still waiting for a result is failed with an abort error before it is
        // replaced.
        this.request?.onFailure(AdError("Aborted"))
        this.request = request as AdRequest

        // Units without fill at the previous floor may be requested again
        units.forEach {
            if (it.state == 12) {
                it.state = 2
            }
        }
        debug("MultiCore > Begin request", 2)

        // No loading happens here; the posted runnable later calls run.
        CASHandler.post(this)
    }

    override fun run() {
        // The lock keeps a processLoad pass from overlapping another one triggered by a finished
        // task.
        lock.withLock {
            try {
                processLoad()
            } catch (e: Throwable) {
                val failedRequest = request ?: return
                request = null

                debug("MultiCore > Load core units exception ${Log.getStackTraceString(e)}", 5)

                AdapterRegistry.getAdapter(failedRequest.adapterKey)
                    .controllers[failedRequest.format.value]
                    ?.releaseHandler(this, failedRequest.format)
            }
        }
    }

    override fun cancelAll() {
        // Drops the pending request without notifying it, unlike loadAd, which fails it first.
        units.forEach(CoreUnit::reset)
        request = null
    }

    override fun clearRequest() {
        request = null
    }

    /**
     * Called by OwnerAd.showScreen at display time. Picks the cached unit with the highest
     * costPerMille; because of the <= comparison, a later unit wins ties, so of two units at 1.5
     * the second is chosen.
     */
    override fun getBestCachedUnit(): LoadTask? {
        // Scanning continues even when another thread holds the lock, and unlock runs only if this
        // call took it.
        val useLock = lock.tryLock()
        var winUnit: CoreUnit? = null
        try {
            units.forEach {
                if (it.isAdCached() && (winUnit == null || winUnit!!.costPerMille <= it.costPerMille)) {
                    winUnit = it
                }
            }

            if (winUnit != null) {
                // Clearing the owner lets the next successful load create a fresh OwnerAd.
                ownerAd = null
            }
        } finally {
            if (useLock)
                lock.unlock()
        }
        return winUnit
    }

    /**
     * Cancels the unit's previous job, optionally logs an analytics event and copies the request's
     * placement before starting the load.
     */
    private fun loadUnit(unit: CoreUnit) {
        unit.cancelJob()

        if (config.analytics) {
            unit.request.logEvent(17, unit.request.unitLabel, null)
        }

        request?.let {
            unit.request.setParameter("cas_placement", it.placement)
        }
        unit.load(request)
    }

    override fun onTaskFinished(task: LoadTask, success: Boolean) {
        val error = task.error
        // The unit had no fill at the current floor
        val costNoFill = !success && error != null && error.code == 3
        if (costNoFill) task.state = 12
        val taskRequest = task.request
        val resultAd = task.ad
        if (success && resultAd != null) {
            // The producing unit's label is stored as the handler so that it appears in the
            // success event below.
            val unitParams = resultAd.extras as? UnitParameters
            unitParams?.handler = taskRequest.unitLabel
        }

        if (config.analytics) {
            if (success && resultAd != null) {
                val event = AdapterRegistry.createEvent(18, taskRequest.adapterKey)
                if (event != null) {
                    event.format = taskRequest.format
                    event.params.key("source_id")
                    event.params.value(resultAd.source)
                    resultAd.unitId?.let {
                        event.params.key("unit_id")
                        event.params.value(it)
                    }
                    event.params.key("cost")
                    // Cost is sent in thousandths as an integer: costPerMille 0.75 becomes 750.
                    event.params.value((resultAd.costPerMille * 1000.0).roundToInt())
                    (resultAd.extras as? UnitParameters)?.let { unitParams ->
                        unitParams.label?.let {
                            event.params.key("label")
                            event.params.value(it)
                        }
                        unitParams.handler?.let {
                            event.params.key("handler")
                            event.params.value(it)
                        }
                    }
                    event.params.key("precision")
                    event.params.value(
                        when (resultAd.revenuePrecision) {
                            0 -> "U"
                            1 -> "P"
                            2 -> "F"
                            3 -> "E"
                            else -> "?"
                        }
                    )
                    event.params.key("latency")
                    event.params.value(taskRequest.elapsedTime())
                    CASHandler.work(event)
                }
            } else {
                // Failures, including no fill, log the unit's error instead.
                taskRequest.logEvent(20, taskRequest.unitLabel, task.error)
            }
        }
        // A positive floorFactor moves the unit's floor by that percent, but only for floors above
        // 0.11. With factor 1, a win at costPerMille 2.0 sets the floor to 1.01 × 2.0 = 2.02, and
        // a no fill at floor 0.50 lowers it to 0.99 × 0.50 = 0.495.
        var floorStep = config.floorFactor
        if (floorStep > 0) {
            val taskRequestFloor = taskRequest.floorPrice
            if (taskRequestFloor > 0.11) {
                if (success) {
                    floorStep += 100
                    taskRequest.floorPrice = floorStep * 0.01 * task.costPerMille
                } else if (costNoFill) {
                    taskRequest.floorPrice = (100 - floorStep) * 0.01 * taskRequestFloor
                    // A floor pushed below 0.10 disables the unit: with factor 10, a floor of
                    // 0.111 becomes 0.0999 and the unit moves to state 16.
                    if (taskRequest.floorPrice < 0.10) {
                        task.state = 16
                        task.debug("Disabled with too low floor", 3)
                    }
                }
            }
        }

        // Because costNoFill already implies failure, this stops a unit only after a no fill at
        // its floor, while no request is pending and autoRefresh is on.
        if ((!success || request == null) && costNoFill && request == null && config.autoRefresh) {
            (task as CoreUnit).stopLoading()
        }

        // Every result, success or not, triggers another processLoad pass.
        CASHandler.post(this)
    }

    private fun processLoad() {
        // processLoad can call itself; each call re-reads the request and stops once it has been
        // cleared.
        val next = request ?: return
        if (units.isEmpty()) {
            debug("MultiCore disable in progress", 3)
            return
        }
        var inProgress = 0
        var noFillCount = 0
        units.forEach {
            // State 10 marks a unit in load
            val isLoading = it.state == 10
            if (isLoading) {
                inProgress++
            }
            val error = it.error?.code
            // Units whose last error code is 2 or 10 are counted; when that covers every unit, the
            // handler is released without calling onFailure.
            if (error == 2 || error == 10) noFillCount++
        }
        if (noFillCount == units.size) {
            val failedRequest = request ?: units.first().request
            AdapterRegistry.getAdapter(failedRequest.adapterKey)
                .controllers[failedRequest.format.value]
                ?.releaseHandler(this, failedRequest.format)
            return
        }

        // With backfill on, the last unit is loaded outside the scan and counts toward the load
        // limit.
        if (config.backfill && units.isNotEmpty()) {
            val fallback = units.last()
            if (!fallback.isLoading() && !fallback.isAdCached()) {
                loadUnit(fallback)
                inProgress++
            }
        }

        // A positive request floor ends the scan at the first unit whose own floor is below it, so
        // units after that point are not loaded in this pass.
        val page = next.floorPrice
        var index = if (flowIndex < 0) 0 else flowIndex
        while (index < units.size) {
            // At most loadUnits units load at once; with the default of 3, a fourth waits for a
            // later pass.
            if (inProgress >= config.loadUnits) {
                debug("MultiCore > Max units in load state $inProgress", 2)
                return
            }
            val unit = units[index++]
            if (page > 0.0 && unit.request.floorPrice < page) {
                unit.debug("Skipped with floor $page", 2)
                break
            }
            if (unit.isLoading()) continue
            if (unit.isAdCached()) {
                // A cached ad that matches the current request triggers delivery; a mismatching
                // one is reset and reloaded below.
                if (unit.request.isSameRequest(next)) {
                    val activeRequest = request
                    if (activeRequest != null && activeRequest.isRequestActive()) {
                        var winIndex = -1
                        var winUnit: CoreUnit? = null
                        // The winner is the cached, not-loading unit with the highest
                        // costPerMille; the strict comparison keeps the earliest unit on ties,
                        // unlike getBestCachedUnit.
                        units.forEachIndexed { i, coreUnit ->
                            if (coreUnit.state != 10
                                && (winUnit == null || !(winUnit!!.costPerMille >= coreUnit.costPerMille))
                                && coreUnit.isAdCached()
                            ) {
                                winIndex = i
                                winUnit = coreUnit
                            }
                        }
                        // No winner means the cache changed during the scan, so the pass restarts.
                        if (winUnit == null) {
                            debug("Win unit not found for loaded call", 6)
                            processLoad()
                            return
                        }

                        if (flowIndex >= 0) {
                            // The next scan begins one place above the winner: a win at index 3
                            // makes later passes start at index 2.
                            flowIndex = max(winIndex - 1, 0)
                            debug("Apply next flow from $flowIndex place", 3)
                        }
                        // An OwnerAd is used only for screen formats, with more than one unit and
                        // ownerLogic on, and only when no earlier owner exists or it has expired;
                        // otherwise the winning unit creates its own ad.
                        val isOwnAd = if (units.size > 1 && config.ownerLogic) {
                            if (ownerAd?.isExpired() != false) {
                                activeRequest.format.isScreenAd
                            } else {
                                debug("Previously Ad owner is not expired yet", 3)
                                false
                            }
                        } else false

                        val newAd: MediationAd? = if (isOwnAd) {
                            val newOwner = OwnerAd(winUnit!!)
                            if (winUnit!!.isDebugLogEnabled(3)) {
                                winUnit!!.debug("${newOwner.sourceName}: Create new Ad owner", 3)
                            }
                            ownerAd = newOwner
                            newOwner
                        } else {
                            winUnit!!.createAd()
                        }
                        // If the winner gives no ad, units parked by no fill become eligible again
                        // and the pass restarts.
                        if (newAd == null) {
                            winUnit!!.debug("Win unit return null from free ad", 6)
                            units.forEach {
                                if (it.state == 12) {
                                    it.state = 2
                                }
                            }
                            processLoad()
                            return
                        }

                        // The request is cleared before the callback, so a loadAd issued from
                        // inside it finds no pending request to abort.
                        request = null
                        if (config.autoRefresh) {
                            // With autoRefresh, units ranked before the winner are stopped.
                            for (i in 0 until winIndex) {
                                units[i].stopLoading()
                            }
                        }
                        try {
                            activeRequest.onLoadSuccess(newAd, winUnit!!.request)
                        } catch (ie: Throwable) {
                            debug("On Load success callback failed ${Log.getStackTraceString(ie)}", 5)
                            CASHandler.work(
                                ErrorReport(
                                    256,
                                    activeRequest.adapterKey,
                                    activeRequest.format,
                                    winUnit!!.networkInfo,
                                    ContentLoadException("Core OnSuccessInternal", ie)
                                )
                            )
                        }
                        return
                    }
                    // The cached ad matched, but the request is no longer active, so it is dropped
                    // without a callback.
                    debug("Ad request is lost", 3)
                    request = null
                    return
                }
                unit.debug("The ad will be destroyed due to a change in the request parameters", 3)
                unit.reset()
            }
            loadUnit(unit)

            inProgress++
        }
        // With nothing loading, the waterfall is exhausted: the request fails with the unit error
        // of highest code, or NO_FILL when no unit error has a higher code.
        if (inProgress == 0) {
            val failedRequest = request ?: return
            request = null
            var failedError = AdError.NO_FILL
            units.forEach {
                val unitError = it.error
                if (unitError != null && failedError.code < unitError.code) {
                    failedError = unitError
                }
            }

            failedRequest.onFailure(failedError)
        }
    }

    /**
     * Units are removed when their network info is the same object. An empty list releases this
     * handler. A single remaining unit replaces this core with a SingleCoreHandler built from that
     * unit's request; if the controller already has a state, a pending request is bound to it and
     * rerun on the new handler. With two or more units left, nothing else changes.
     */
    override fun removeUnitsFor(
        networkInfo: NetworkUnitInfo,
        adFormat: AdFormat,
        controller: FormatController
    ) {
        units.removeAll {
            it.networkInfo === networkInfo
        }
        if (units.isEmpty()) {
            controller.releaseHandler(this, adFormat)
        } else if (units.size == 1) {
            debug("MultiCore migrated to Single Core implementation", 3)
            val soloRequest = units.first().request
            val singleHandler = SingleCoreHandler(soloRequest)
            controller.taskHandler = singleHandler
            val controllerState = controller.state
            if (controllerState == null) {
                controller.state = ControllerState(singleHandler)
            } else {
                controllerState.handler = singleHandler
                val scheduledRequest = request
                if (scheduledRequest != null) {
                    request = null
                    scheduledRequest.bindState(controllerState)
                    CASHandler.work(scheduledRequest.createLoadJob(controllerState.handler))
                }
            }
        }
    }
}
