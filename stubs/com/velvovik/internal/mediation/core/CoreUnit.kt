// Stand-in for the CAS mediation SDK's core units, written from their callers (MultiCore,
// OwnerAd): a network unit that a core task handler loads, the handler's interface, and the
// handler that serves a single unit.
package com.velvovik.internal.mediation.core

import com.cleversolutions.ads.AdError
import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.main.FormatController
import com.velvovik.internal.mediation.LoadTask
import com.velvovik.internal.mediation.NetworkUnitInfo
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.AdFormat

/** A unit of a core handler: its request is the unit's own, with the unit's floor. */
internal class CoreUnit(networkInfo: NetworkUnitInfo, request: AdRequest) : LoadTask(networkInfo, request)

/** Loads a format's requests through a set of units. */
internal interface CoreTaskHandler : DebugUnit {
    /** The work that loads for this handler in its place, if any. */
    val loaderWork: MediationAdLoaderWork?

    fun loadAd(request: MediationAdUnitRequest)

    /** Stops every load and drops the pending request. */
    fun cancelAll()

    fun clearRequest()

    /** The units of [networkInfo] leave; a handler left without units releases itself. */
    fun removeUnitsFor(networkInfo: NetworkUnitInfo, adFormat: AdFormat, controller: FormatController)
}

/** Serves one unit: each request loads the unit's request and gets its ad. */
internal class SingleCoreHandler(private val unitRequest: AdRequest) : CoreTaskHandler, MediationAdLoadCallback {

    /** The app's request waiting for the unit's ad. */
    var request: AdRequest? = null

    override val logTag: String
        get() = unitRequest.logTag

    override val loaderWork: MediationAdLoaderWork?
        get() = null

    override fun loadAd(request: MediationAdUnitRequest) {
        // A request still pending fails with "Aborted" before the new one replaces it.
        this.request?.onFailure(AdError("Aborted"))
        val next = request as AdRequest
        this.request = next
        unitRequest.placement = next.placement
        unitRequest.setCallback(this)
        unitRequest.start()
    }

    override fun cancelAll() {
        unitRequest.setCallback(null)
        request = null
    }

    override fun clearRequest() {
        request = null
    }

    override fun removeUnitsFor(networkInfo: NetworkUnitInfo, adFormat: AdFormat, controller: FormatController) {
        if (networkInfo.label == unitRequest.unitLabel) controller.releaseHandler(this, adFormat)
    }

    override fun onAdLoadBegin(request: MediationAdUnitRequest, loader: MediationAdLoader) {}

    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        val waiting = this.request ?: return ad.destroy()
        this.request = null
        waiting.onLoadSuccess(ad, unitRequest)
    }

    override fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError) {
        val waiting = this.request ?: return
        this.request = null
        waiting.onFailure(error)
    }
}
