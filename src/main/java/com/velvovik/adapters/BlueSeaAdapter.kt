/*
 * Bridges the mediation framework to the BlueSea SDK. initAds records mediation details, applies
 * privacy flags, then starts the SDK with this object as its init listener, and the listener
 * callbacks complete the stored init request. collectSignals returns an SDK bidding token.
 * fetchAdBid routes each bid by format to a loadAd overload. Every load builds an SDK request that
 * carries the bid response when one exists, plus the shared mediationInfo, so initAds must run
 * first for a custom mediation name to reach ad requests.
 */
package com.velvovik.adapters

import android.annotation.SuppressLint

import com.blueseasx.sdk.AdActivity
import com.blueseasx.sdk.BSXAdView
import com.blueseasx.sdk.BlueseasxSDK
import com.blueseasx.sdk.MediationInfo
import com.blueseasx.sdk.ad.banner.BannerAdRequest
import com.blueseasx.sdk.ad.interstitial.InterstitialAdRequest
import com.blueseasx.sdk.ad.reward.RewardVideoAdRequest
import com.velvovik.adapters.bluesea.BlueSeaAdLoader
import com.velvovik.adapters.bluesea.BlueSeaBannerAd
import com.velvovik.adapters.bluesea.BlueSeaErrorMapper
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.core.MediationAdBidRequest
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdSignalRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.core.MediationRtbAdapter
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS

class BlueSeaAdapter : MediationRtbAdapter(), BlueseasxSDK.OnInitListener {

    /**
     * Defaults to the CAS name, the CAS SDK version and this adapter's version. initAds replaces
     * it when the init request names another mediation, and every later ad request copies
     * whichever value is current.
     */
    private var mediationInfo = MediationInfo("CAS", CAS.getSDKVersion(), getAdapterVersion())

    fun supportBidding(): Int {
        return 1063
    }

    override fun getAdapterVersion(): String {
        return "1.9.0.1"
    }

    override fun getActivityClass(): Class<*> {
        return AdActivity::class.java
    }

    override fun getMinSDKVersion(): String {
        return "1.9.0"
    }

    override fun getSDKVersion(): String {
        return BlueseasxSDK.getVersionName()
    }

    override fun isInitialized(): Boolean {
        return BlueseasxSDK.isInitialized()
    }

    override fun initAds(request: MediationInitAdRequest) {
        // When requireAppID yields null the method returns at once, and the SDK is never started.
        val tagForChildDirectedTreatment = request.requireAppID() ?: return
        // A cas_mediation parameter replaces the default name. If cas_mediation_sdk_ver is absent,
        // its version falls back to the CAS SDK version.
        val mediation = request.getStrParameter("cas_mediation")
        if (mediation != null) {
            mediationInfo = MediationInfo(
                mediation,
                request.getStrParameter("cas_mediation_sdk_ver") ?: CAS.getSDKVersion(),
                getAdapterVersion()
            )
        }
        // Privacy flags are pushed before BlueseasxSDK.init, so the SDK is started after the
        // user's consent state has been applied.
        onUserPrivacyChanged(request.getPrivacy())
        BlueseasxSDK.init(request.getContext(), tagForChildDirectedTreatment, this)
    }

    override fun onInitialized() {
        getInitRequest().onSuccess()
    }

    override fun onInitFailed(code: Int, message: String?) {
        getInitRequest().onFailure(BlueSeaErrorMapper.createAdError(code, message))
    }

    override fun collectSignals(request: MediationAdSignalRequest) {
        if (!isInitialized()) {
            request.onFailure(AdError.NOT_INITIALIZED)
            return
        }
        BlueseasxSDK.getToken().let { token ->
            val error = token.getError()
            // An SDK error is mapped through BlueSeaErrorMapper. A token that is null, empty or
            // whitespace fails with a plain AdError(0) instead, so onSuccess only ever receives
            // non-blank text.
            if (error != null) {
                request.onFailure(BlueSeaErrorMapper.toAdError(error))
            } else {
                val result = token.getToken()
                if (result.isNullOrBlank()) {
                    request.onFailure(AdError(0))
                } else {
                    request.onSuccess(result)
                }
            }
        }
    }

    /**
     * Each flag is applied only when it is non-null. hasConsent(78) is passed as GDPR consent
     * directly, while the US opt-out flag is inverted, so an opt-out of true sends CCPA consent
     * false.
     */
    override fun onUserPrivacyChanged(privacy: MediationUserPrivacy) {
        val context = getInitRequest().getContext()
        privacy.hasConsent(78)?.let {
            BlueseasxSDK.setUserConsent(context, com.blueseasx.sdk.Consent.GDPR, it)
        }
        privacy.isOptOutSaleUS()?.let {
            BlueseasxSDK.setUserConsent(context, com.blueseasx.sdk.Consent.CCPA, !it)
        }
        privacy.isAppliesCOPPA()?.let {
            BlueseasxSDK.setUserConsent(context, com.blueseasx.sdk.Consent.COPPA, !it)
        }
    }

    /**
     * AdView formats go to the banner loader, format value 2 to the rewarded loader and value 1 to
     * the interstitial loader, each cast to the matching request type. Anything else falls to the
     * base implementation.
     */
    override fun fetchAdBid(request: MediationAdBidRequest): MediationAdLoader? {
        return when {
            request.format.isAdView -> loadAd(request as MediationBannerAdRequest)
            request.format.value == 2 -> loadAd(request as MediationRewardedAdRequest)
            request.format.value == 1 -> loadAd(request as MediationInterstitialAdRequest)
            else -> super.fetchAdBid(request)
        }
    }

    @SuppressLint("WrongThread")
    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? {
        if (request.adSizeId == 3) {
            return super.loadAd(request)
        }
        val adView = BSXAdView(request.getContext())
        adView.setLayoutParams(request.createAdLayout())
        // The BlueSeaBannerAd is both the returned loader and the view's listener, so SDK view
        // events reach the same object the caller holds.
        val adLoader = BlueSeaBannerAd(request, adView)
        adView.setAdViewListener(adLoader)

        val builder = if (request.getBidResponse() != null) BannerAdRequest.Builder(
            request.unitId,
            request.getBidResponse()
        ) else BannerAdRequest.Builder(request.unitId)
        builder.setMediationInfo(mediationInfo)
        adView.loadAd(builder.build_2())
        return adLoader
    }

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader {
        // The loader is handed to the SDK as the load callback and returned immediately, so the
        // load result arrives on it later.
        val adLoader = BlueSeaAdLoader(request)
        val builder = if (request.getBidResponse() != null) {
            InterstitialAdRequest.Builder(request.unitId, request.getBidResponse())
        } else {
            InterstitialAdRequest.Builder(request.unitId)
        }
        builder.setMediationInfo(mediationInfo)
        BlueseasxSDK.loadInterstitialAd(builder.build_2(), adLoader)
        return adLoader
    }

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader {
        val adLoader = BlueSeaAdLoader(request)
        val builder = if (request.getBidResponse() != null) RewardVideoAdRequest.Builder(
            request.unitId,
            request.getBidResponse()
        ) else RewardVideoAdRequest.Builder(request.unitId)
        builder.setMediationInfo(mediationInfo)
        BlueseasxSDK.loadRewardVideoAd(builder.build_2(), adLoader)
        return adLoader
    }
}
