// Stand-in for the CAS mediation SDK's load tasks, written from their callers (MultiCore,
// MediationRequestController, OwnerAd): one network unit's load within a request (its state,
// loaded ad, error and penalty), the groups that run such tasks (bidding, waterfall) and the
// handler that hears when a task ends and keeps the best loaded one.
package com.velvovik.internal.mediation

import android.os.SystemClock
import com.cleversolutions.ads.AdError
import com.velvovik.internal.OwnerRef
import com.velvovik.internal.content.AdRequest
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob

/** Hears when a task ends, and gives the best task that holds a loaded ad. */
interface TaskHandler : DebugUnit {
    fun getBestCachedUnit(): LoadTask?

    fun onTaskFinished(task: LoadTask, success: Boolean)
}

/** Tasks that compete for one request: the bids or the waterfall. */
interface TaskGroup : DebugUnit {
    fun taskCount(): Int

    fun taskAt(index: Int): LoadTask

    /** [winUnit] of this group won over [lostUnit] of the other. */
    fun onWon(winUnit: LoadTask, lostUnit: LoadTask?)

    /** [winUnit] of the other group won. */
    fun onLost(winUnit: LoadTask)
}

/**
 * Loads one network unit through its network's adapter, with [request] as the unit's own request.
 * The end of each load goes to the owner (a [TaskHandler]) set in [ownerRef].
 */
abstract class LoadTask internal constructor(
    internal val networkInfo: NetworkUnitInfo,
    val request: AdRequest
) : DebugUnit, MediationAdLoadCallback {

    var state = STATE_READY
    var error: AdError? = null
    var ad: MediationAd? = null
        private set
    val ownerRef = OwnerRef(null)
    private var penaltyUntil = 0L
    private var job: CASJob? = null

    override val logTag: String
        get() = "${request.format.label} > ${networkInfo.identifier}"

    /** The loaded ad's price; before a load, the unit's floor. */
    val costPerMille: Double
        get() = ad?.costPerMille ?: request.floorPrice

    val source: Int
        get() = ad?.source ?: networkInfo.source.id

    val revenuePrecision: Int
        get() = ad?.revenuePrecision ?: 0

    val unitInfo: MediationInfo
        get() = networkInfo

    /** The unit's network. */
    val info: MediationInfo2
        get() = networkInfo.source

    internal fun networkInfo(): NetworkUnitInfo = networkInfo

    /** The task handler that owns this task. */
    fun owner(): Any? = ownerRef.ref?.get()

    fun isLoading(): Boolean = state == STATE_LOADING

    fun isAdCached(): Boolean = ad?.isExpired == false

    /** Hands the loaded ad over (the task no longer holds it), or null when none is fresh. */
    open fun createAd(): MediationAd? {
        val loaded = ad ?: return null
        ad = null
        if (loaded.isExpired) {
            loaded.destroy()
            return null
        }
        return loaded
    }

    fun asMediationAd(): MediationAd? = createAd()

    /** Starts the unit's load, in [parent]'s placement; a unit under penalty asks once it ends. */
    fun load(parent: AdRequest?) {
        cancelJob()
        parent?.let { request.placement = it.placement }
        state = STATE_LOADING
        error = null
        request.setCallback(this)
        val wait = (penaltyUntil - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
        job = CASHandler.post(wait.toInt(), CASJob { startLoad() })
    }

    /** The unit's load failed before its network was asked. */
    protected fun fail(error: AdError) {
        onAdLoadFailure(request, error)
    }

    /** Asks the network's adapter for the unit's ad in the request's format. */
    protected open fun startLoad() {
        val adapter = networkInfo.source.createAdapter(false)
        when (request.format) {
            AdFormat.BANNER -> adapter.loadAd(request as MediationBannerAdRequest)
            AdFormat.REWARDED -> adapter.loadAd(request as MediationRewardedAdRequest)
            AdFormat.NATIVE -> adapter.loadAd(request as MediationNativeAdRequest)
            else -> adapter.loadAd(request as MediationInterstitialAdRequest)
        }
    }

    fun cancelJob() {
        job?.cancelJob()
        job = null
    }

    /** Stops a running load; its late answer is dropped. */
    fun stopLoading() {
        cancelJob()
        request.setCallback(null)
        if (state == STATE_LOADING) state = STATE_READY
    }

    open fun reset() {
        stopLoading()
        ad?.destroy()
        ad = null
        error = null
        state = STATE_READY
    }

    /** The unit failed with [error]: its next load waits a while. */
    fun applyPenalty(error: AdError, withSource: Boolean) {
        this.error = error
        penaltyUntil = SystemClock.elapsedRealtime() + if (withSource) PENALTY_MS * 2 else PENALTY_MS
    }

    override fun onAdLoadBegin(request: MediationAdUnitRequest, loader: MediationAdLoader) {}

    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        cancelJob()
        this.ad?.destroy()
        this.ad = ad
        error = null
        state = STATE_READY
        (owner() as? TaskHandler)?.onTaskFinished(this, true)
    }

    override fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError) {
        cancelJob()
        this.error = error
        if (state == STATE_LOADING) state = STATE_READY
        (owner() as? TaskHandler)?.onTaskFinished(this, false)
    }

    companion object {
        const val STATE_READY = 2
        const val STATE_LOADING = 10
        /** How long a failed unit waits before it loads again. */
        const val PENALTY_MS = 30_000L
    }
}
