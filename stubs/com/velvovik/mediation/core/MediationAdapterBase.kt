// Stand-in for the CAS mediation SDK's MediationAdapterBase: a network's adapter, which starts the
// network's SDK, gives its bidding signals and loads its ads by format. A format that an adapter
// doesn't load fails its request. Here the mediation itself loads only the placeholder network.
package com.velvovik.mediation.core

import com.cleversolutions.ads.AdError
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.MediationUserPrivacy

open class MediationAdapterBase(val network: String = "") : DebugUnit {
    /** The id of the mediation that now serves this network's units, or -1. */
    var mediationId = -1
        private set
    private val ownUnits = ArrayList<MediationInfo>()
    private var initRequest: MediationInitAdRequest? = null

    override val logTag: String
        get() = network.ifEmpty { javaClass.simpleName }

    open fun getAdapterVersion(): String = ""

    open fun getSDKVersion(): String = ""

    open fun getMinSDKVersion(): String = ""

    /** The network's fullscreen ad activity, if it has one. */
    open fun getActivityClass(): Class<*>? = null

    open fun isInitialized(): Boolean = initRequest != null

    /** Starts the network's SDK: [request] reports when the start ends. */
    fun initialize(request: MediationInitAdRequest) {
        initRequest = request
        initAds(request)
    }

    open fun initAds(request: MediationInitAdRequest) {
        request.onSuccess()
    }

    /** The request of the running start. */
    fun getInitRequest(): MediationInitAdRequest =
        initRequest ?: throw IllegalStateException("$logTag adapter is not initialized")

    open fun collectSignals(request: MediationAdSignalRequest) {
        request.onFailure(AdError(10, "$logTag does not support bidding"))
    }

    open fun onUserPrivacyChanged(privacy: MediationUserPrivacy) {}

    open fun onMuteAdSoundsChanged(muted: Boolean) {}

    open fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? = unsupported(request)

    open fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader? = unsupported(request)

    open fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader? = unsupported(request)

    open fun loadAd(request: MediationNativeAdRequest): MediationAdLoader? = unsupported(request)

    private fun unsupported(request: MediationAdUnitRequest): MediationAdLoader? {
        request.onFailure(AdError(10, "$logTag does not load ${request.format.label} ads"))
        return null
    }

    /** Hands this network's units over to the mediation [id]. */
    open fun migrateToMediation(id: Int) {
        mediationId = id
    }

    /** Serves [unit] through this adapter's own mediation. */
    open fun connectToOwnMediation(unit: MediationInfo) {
        ownUnits += unit
    }
}

/** An adapter whose network bids in the mediation's auction. */
open class MediationRtbAdapter(network: String = "") : MediationAdapterBase(network) {
    /** Loads a bid for [request]; a network without bids for the format fails it. */
    open fun fetchAdBid(request: MediationAdBidRequest): MediationAdLoader? {
        request.onFailure(AdError(10, "$logTag does not bid on ${request.format.label} ads"))
        return null
    }
}
