/*
 * Connects the mediation framework to the Maticoo SDK. MaticooAds handles init and privacy, while
 * ZMaticooAds supplies status, version and bidding tokens. The mutable localExtra map is shared
 * state: init passes it in the configuration, sound-mute changes write into it, and every format's
 * loader receives the same map. Each loadAd only constructs a format-specific loader from the
 * request and that map.
 */
package com.velvovik.adapters

import com.velvovik.adapters.maticoo.MaticooBannerAdLoader
import com.velvovik.adapters.maticoo.MaticooErrorMapper
import com.velvovik.adapters.maticoo.MaticooInterstitialAdLoader
import com.velvovik.adapters.maticoo.MaticooNativeAdLoader
import com.velvovik.adapters.maticoo.MaticooRewardedAdLoader
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdSignalRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import com.maticoo.sdk.InitConfiguration
import com.maticoo.sdk.core.InitCallback
import com.maticoo.sdk.core.MaticooAds
import com.zmaticoo.sdk.base.common.ZMaticooAds
import com.zmaticoo.sdk.flow.components.AdActivity
import com.zmaticoo.sdk.flow.model.ComponentError

class MaticooAdapter : MediationAdapterBase(), InitCallback {

    fun supportBidding(): Int {
        return 1071
    }

    override fun getAdapterVersion(): String {
        return "2.0.7.1"
    }

    override fun getSDKVersion(): String {
        return ZMaticooAds.getSDKVersion()
    }

    override fun getActivityClass(): Class<*> {
        return AdActivity::class.java
    }

    override fun getMinSDKVersion(): String {
        return "2.0.7.1"
    }

    override fun isInitialized(): Boolean {
        return ZMaticooAds.isSdkInitialized()
    }

    /**
     * Starts with a fixed source entry. onMuteAdSoundsChanged adds or overwrites is_muted in this
     * one map, which is handed to init and to each loader.
     */
    private val localExtra: MutableMap<String, Any> =
        mutableMapOf(
            "source" to "cas.ai"
        )

    override fun initAds(request: MediationInitAdRequest) {
        val tagForChildDirectedTreatment = request.requireAppID() ?: return
        // The value from requireAppID must be exactly 64 characters long. Any other length fails
        // init with AdError(10) before any privacy or SDK calls run.
        if (tagForChildDirectedTreatment.length != 64) {
            request.onFailure(AdError(10, "Invalid AppId"))
            return
        }
        onUserPrivacyChanged(request.getPrivacy())
        val configuration = InitConfiguration.Builder()
            .appKey(tagForChildDirectedTreatment)
            .logEnable(request.isDebugLogsEnabled())
            .localExtra(localExtra)
            .build()
        // Init takes the current activity, or null, from the context service. The mute setting is
        // written into localExtra right after this call.
        MaticooAds.init(request.getContextService().getActivityOrNull(), configuration, this)
        onMuteAdSoundsChanged(CAS.settings.mutedAdSounds)
    }

    override fun onSuccess() {
        getInitRequest().onSuccess()
    }

    override fun onError(error: ComponentError) {
        getInitRequest().onFailure(MaticooErrorMapper.toAdError(error))
    }

    /**
     * Each flag is applied only when it is non-null: hasConsent(27) as GDPR consent, the US
     * opt-out flag as do-not-sell, and COPPA as 1 when it applies and 0 otherwise.
     */
    override fun onUserPrivacyChanged(privacy: MediationUserPrivacy) {
        privacy.hasConsent(27)?.let {
            MaticooAds.setGDPRConsent(it)
        }
        privacy.isOptOutSaleUS()?.let {
            MaticooAds.setDoNotSell(it)
        }
        privacy.isAppliesCOPPA()?.let {
            MaticooAds.setCoppa(getInitRequest().getContext(), if (it) 1 else 0)
        }
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
        localExtra["is_muted"] = muted
    }

    override fun collectSignals(request: MediationAdSignalRequest) {
        // The unit id must parse as a Long: "12345" passes, while "abc" fails with AdError(10). A
        // null token from the SDK is sent as an empty string.
        if (request.getUnitId().toLongOrNull() == null) {
            request.onFailure(AdError(10, "Invalid AdUnit id"))
            return
        }
        request.onSuccess(ZMaticooAds.getBiddingToken(request.getUnitId(), request.getTimestamp()) ?: "")
    }

    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? {
        // Banners shorter than 50 are left to the base class, so a 320x50 size still gets a
        // MaticooBannerAdLoader.
        if (request.adSize.height < 50) {
            return super.loadAd(request)
        }
        return MaticooBannerAdLoader(request, localExtra)
    }

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader {
        return MaticooInterstitialAdLoader(request, localExtra)
    }

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader {
        return MaticooRewardedAdLoader(request, localExtra)
    }

    override fun loadAd(request: MediationNativeAdRequest): MediationAdLoader {
        return MaticooNativeAdLoader(request, localExtra)
    }
}
