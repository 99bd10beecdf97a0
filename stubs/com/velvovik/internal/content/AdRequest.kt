// Stand-in for the CAS mediation SDK's AdRequest, written from its callers (MultiCore,
// MediationRequestController, the bid sources): one load of an ad format, as the app's request or
// as a network unit's own request. It carries the price floor, the unit's parameters and the
// timing, and hands a network's answer to its load callback like ContentRequest.
package com.velvovik.internal.content

import android.os.SystemClock
import android.util.Log
import com.cleversolutions.ads.AdError
import com.velvovik.internal.content.nativead.ContentRequest
import com.velvovik.internal.main.ConfigParameters
import com.velvovik.internal.main.ControllerState
import com.velvovik.internal.mediation.core.CoreTaskHandler
import com.velvovik.internal.services.Services
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBidRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASJob

open class AdRequest(
    casId: String,
    format: AdFormat,
    override val unitId: String = "",
    /** The label of the network unit this request loads, or null for the app's request. */
    val unitLabel: String? = null,
) : ContentRequest(casId, format), MediationInterstitialAdRequest, MediationRewardedAdRequest,
    MediationNativeAdRequest, MediationAdBidRequest, DebugUnit {

    private val params = ConfigParameters(unitLabel ?: casId)
    private var beganAt = SystemClock.elapsedRealtime()
    /** The format's controller state this request loads through, once bound. */
    internal var controllerState: ControllerState? = null
        private set

    /** The auction's response that the network renders, or null for a plain load. */
    var auctionResponse: String? = null

    override fun getBidResponse(): String? = auctionResponse

    /** The price a loaded ad must reach, in CPM; it moves as units fill or don't. */
    var floorPrice = 0.0

    /** The app's placement of the ad, for the bid's placement id. */
    val placementId: String?
        get() = placement.ifEmpty { null }

    /** The CAS ID of the manager that loads it. */
    val adapterKey: String
        get() = casId

    /** The network app id of the unit's settings. */
    val appId: String?
        get() = params.getStrParameter("appid")

    /** Set false once the app no longer waits for this request. */
    var isActive = true

    /** When the network's bidding signal was collected, 0 before. */
    private var signalAt = 0L

    override val logTag: String
        get() = unitLabel?.let { "${format.label} > $it" } ?: format.label

    val priceFloor: Double
        get() = floorPrice

    fun isRequestActive(): Boolean = isActive

    fun getParameter(key: String): Any? = params.getParameter(key)

    fun setParameter(key: String, value: Any?) = params.setParameter(key, value)

    /** Milliseconds since this request began. */
    fun elapsedTime(): Long = SystemClock.elapsedRealtime() - beganAt

    fun onSignalCollected() {
        signalAt = SystemClock.elapsedRealtime()
    }

    /** Milliseconds from the request's start to its signal's collection. */
    fun signalTimeMs(): Long = if (signalAt == 0L) 0L else signalAt - beganAt

    /** Same format, placement and floor: an ad loaded for [other] also serves this request. */
    fun isSameRequest(other: AdRequest): Boolean =
        format == other.format && placement == other.placement && floorPrice <= other.floorPrice

    /** An analytics event of the load: no analytics service here, so it goes to the log. */
    fun logEvent(id: Int, label: String?, error: AdError?) {
        Services.log(Log.DEBUG, this, "Event $id ${label.orEmpty()} ${error ?: ""}".trim())
    }

    /** The network unit's ad ([unitInfo]) won this request. */
    fun onAdLoaded(ad: MediationAd, unitInfo: MediationInfo) = deliver(ad, unitInfo.unitLabel)

    /** The ad that [unitRequest] loaded won this request. */
    fun onLoadSuccess(ad: MediationAd, unitRequest: AdRequest) = deliver(ad, unitRequest.unitLabel)

    private fun deliver(ad: MediationAd, handler: String?) {
        (ad.extras as? UnitParameters)?.handler = handler
        isActive = false
        onSuccess(ad)
    }

    override fun onFailure(error: AdError) {
        isActive = false
        super<ContentRequest>.onFailure(error)
    }

    /** This request now loads through the format's controller [state]. */
    internal fun bindState(state: ControllerState) {
        controllerState = state
        beganAt = SystemClock.elapsedRealtime()
    }

    /** The job that starts this request on [handler]. */
    internal fun createLoadJob(handler: CoreTaskHandler): CASJob = CASJob { handler.loadAd(this) }
}

/** A failure inside the SDK's load, reported with what it was doing. */
class ContentLoadException(message: String, cause: Throwable) : Exception(message, cause)
