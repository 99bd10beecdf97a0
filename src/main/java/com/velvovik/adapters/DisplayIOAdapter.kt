/*
 * Connects the mediation framework to the DisplayIO Controller singleton, which this object
 * initialises and listens to for the init result. Every ad load first resolves a placement by unit
 * id through findPlacement. It then checks that the placement's type fits the requested format and
 * wraps it in a DisplayIOPlacementAdLoader. When the request carries a bid response, the placement
 * loads from it through its ORTB method; otherwise the loader's own load(request) is called.
 * Interstitial and rewarded requests share one path.
 */
package com.velvovik.adapters

import com.calsavex.ads.Controller
import com.calsavex.ads.DioInterstitialActivity
import com.calsavex.ads.exceptions.DIOError
import com.calsavex.ads.exceptions.DioSdkException
import com.calsavex.ads.listeners.SdkInitListener
import com.calsavex.ads.placements.BannerPlacement
import com.calsavex.ads.placements.InfeedPlacement
import com.calsavex.ads.placements.InterstitialPlacement
import com.calsavex.ads.placements.MediumRectanglePlacement
import com.calsavex.ads.placements.NativePlacement
import com.calsavex.ads.placements.Placement
import com.velvovik.adapters.displayio.DisplayIOErrorMapper
import com.velvovik.adapters.displayio.DisplayIOPlacementAdLoader
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdSignalRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.cleversolutions.ads.AdError

class DisplayIOAdapter : MediationAdapterBase(), SdkInitListener {

    fun supportBidding(): Int {
        return 1071
    }

    override fun getAdapterVersion(): String {
        return "5.8.1.0"
    }

    override fun getActivityClass(): Class<*> {
        return DioInterstitialActivity::class.java
    }

    override fun getMinSDKVersion(): String {
        return "5.8.1"
    }

    override fun getSDKVersion(): String {
        return Controller.getInstance().getVer()
    }

    override fun isInitialized(): Boolean {
        return Controller.getInstance().isInitialized
    }

    override fun initAds(request: MediationInitAdRequest) {
        // When requireAppID yields null the method returns without starting the SDK. The targeting
        // user id is passed through to Controller.init.
        val tagForChildDirectedTreatment = request.requireAppID() ?: return
        Controller.getInstance().init(
            request.getContext(),
            tagForChildDirectedTreatment,
            request.getTargeting().userId, this
        )
    }

    override fun onInit() {
        getInitRequest().onSuccess()
    }

    override fun onInitError(error: DIOError) {
        getInitRequest().onFailure(DisplayIOErrorMapper.toAdError(error))
    }

    override fun collectSignals(request: MediationAdSignalRequest) {
        // A null or blank token from the Controller fails the request with AdError(2). Any other
        // token is forwarded unchanged.
        val token = Controller.getInstance().getToken()
        if (token.isNullOrBlank()) {
            request.onFailure(AdError(2))
        } else {
            request.onSuccess(token)
        }
    }

    /**
     * Looks up the placement for the request's unit id. Failures are reported to the request here:
     * an SDK exception as AdError(10) with its message, and any other throwable as a message-only
     * AdError. Null is then returned, so callers just return null without reporting again.
     */
    private fun findPlacement(request: MediationAdUnitRequest): Placement? {
        try {
            return Controller.getInstance().getPlacement(request.unitId)
        } catch (e: DioSdkException) {
            request.onFailure(AdError(10, e.localizedMessage))
        } catch (t: Throwable) {
            request.onFailure(AdError(t.localizedMessage))
        }
        return null
    }

    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? {
        // Size id 3 goes to the base class before any placement lookup.
        if (request.adSizeId == 3) {
            return super.loadAd(request)
        }
        val bidResponse = request.getBidResponse()
        val placement = findPlacement(request) ?: return null
        // This one object is both the ORTB load listener and the direct loader, so it tracks the
        // result on either path.
        val ad = DisplayIOPlacementAdLoader(request, placement)
        // Banner, medium rectangle and infeed placements each have their own ORTB load call. Any
        // other placement type fails with AdError(10) naming the actual class, and no loader is
        // returned.
        when (placement) {
            is BannerPlacement -> {
                if (bidResponse != null) {
                    placement.loadBannerFromORTB(bidResponse, ad)
                } else {
                    ad.load(request)
                }
            }
            is MediumRectanglePlacement -> {
                if (bidResponse != null) {
                    placement.loadMRECTFromORTB(bidResponse, ad)
                } else {
                    ad.load(request)
                }
            }
            is InfeedPlacement -> {
                if (bidResponse != null) {
                    placement.loadInfeedFromORTB(bidResponse, ad)
                } else {
                    ad.load(request)
                }
            }
            else -> {
                request.onFailure(
                    AdError(10, "Invalid format: ${placement.javaClass.simpleName}")
                )
                return null
            }
        }
        return ad
    }

    /**
     * Only a NativePlacement is accepted. A mismatched type is reported with its class name and
     * yields null.
     */
    override fun loadAd(request: MediationNativeAdRequest): MediationAdLoader? {
        val placement = findPlacement(request) ?: return null
        if (placement !is NativePlacement) {
            request.onFailure(
                AdError(10, "Invalid format: ${placement.javaClass.simpleName}")
            )
            return null
        }

        val ad = DisplayIOPlacementAdLoader(request, placement)
        val bidResponse = request.getBidResponse()
        if (bidResponse != null) {
            placement.loadNativeFromORTB(bidResponse, ad)
        } else {
            ad.load(request)
        }
        return ad
    }

    /**
     * Shared by interstitial and rewarded requests, which both require an InterstitialPlacement. A
     * rewarded unit therefore loads through loadInterstitialFromORTB or through the loader's own
     * load.
     */
    private fun loadScreenAd(request: MediationScreenAdRequest): MediationAdLoader? {
        val placement = findPlacement(request) ?: return null
        if (placement !is InterstitialPlacement) {
            request.onFailure(
                AdError(10, "Invalid format: ${placement.javaClass.simpleName}")
            )
            return null
        }
        val bidResponse = request.getBidResponse()
        val ad = DisplayIOPlacementAdLoader(request, placement)
        if (bidResponse != null) {
            placement.loadInterstitialFromORTB(bidResponse, ad)
        } else {
            ad.load(request)
        }
        return ad
    }

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader? {
        return loadScreenAd(request)
    }

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader? {
        return loadScreenAd(request)
    }
}
