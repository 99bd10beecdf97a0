/*
 * Configures the rewarded-ad flow for the intro premium demo placement: it skips the precheck,
 * orders ad types from the caller's choice or a fixed default, and keeps every configured provider
 * except the remote one. A WebhookOnlyModeGate snapshots webhook-only mode between onFlowStarted
 * and onFlowFinished, so showDataForAttempt and submitReward see one mode during a flow. In that
 * mode the CAS rewarded attempt gets a fresh UUID as custom data, and submitReward then uses the
 * simple submission with that id; otherwise the plain submission is used.
 */
package com.dalsaLix.manager.ads.helper.reward.placement

import com.dalsaLix.manager.ads.AdRewardedType
import com.dalsaLix.manager.ads.cas.CasAdsManager
import com.dalsaLix.manager.ads.config.AdsConfig
import com.dalsaLix.manager.ads.helper.reward.TemporaryUserIdProvider
import com.dalsaLix.manager.ads.helper.reward.flow.RewardedAttemptKey
import com.dalsaLix.manager.ads.helper.reward.flow.RewardedFlowRequest
import com.dalsaLix.manager.ads.helper.reward.flow.RewardedShowData
import com.dalsaLix.manager.ads.reward.PremiumDemoAdRewardProvider
import com.dalsaLix.manager.ads.toRewardShowName
import com.dalsaLix.storage.data.utils.extentions.generateUuid
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.advertisement.AdsProvider
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import io.reactivex.Observable
import org.telegram.ui.LaunchActivity

class PremiumDemoRewardedPlacementStrategy(
    private val adRewardProvider: PremiumDemoAdRewardProvider,
    private val preferenceHelper: PreferenceHelper
) : RewardedPlacementStrategy {

    override val adPlacement: AdPlacement = AdPlacement.INTRO_DEMO_PREMIUM

    private val webhookOnlyGate = WebhookOnlyModeGate(preferenceHelper)

    override fun performPrecheck(activity: LaunchActivity): Observable<AdRewardedPrecheckResult> {
        return Observable.just(AdRewardedPrecheckResult.Ok)
    }

    /**
     * Snapshots the preference once, so a change during the flow does not switch modes.
     */
    override fun onFlowStarted() {
        webhookOnlyGate.onFlowStarted()
    }

    /**
     * Clears the snapshot, so reads outside a flow go back to the live preference.
     */
    override fun onFlowFinished(reason: String) {
        webhookOnlyGate.onFlowFinished()
    }

    override fun resolveTypeOrder(
        type: AdRewardedType?,
        adsConfig: AdsConfig,
    ): List<AdRewardedType> =
        if (type != null) {
            // The given type comes first, followed by every other AdRewardedType entry in
            // declaration order, so no type appears twice.
            listOf(type) + AdRewardedType.entries.filterNot { it == type }
        } else {
            // With no requested type, only these two are tried, rewarded first.
            listOf(AdRewardedType.REWARDED, AdRewardedType.INTERSTITIAL)
        }

    /**
     * Removes only AdsProviderRemote and keeps the order of the remaining providers.
     */
    override fun filterProviders(configProviders: List<AdsProvider>): List<AdsProvider> =
        configProviders.filterNot { it == AdsProvider.AdsProviderRemote }

    /**
     * The request is ignored, and the gate decides the mode.
     */
    override fun isWebhookOnlyMode(request: RewardedFlowRequest?): Boolean = webhookOnlyGate.isWebhookOnly

    override fun webhookAttemptKeys(): List<RewardedAttemptKey> =
        listOf(RewardedAttemptKey(AdsProvider.AdsProviderCas, AdRewardedType.REWARDED))

    override fun showDataForAttempt(
        attempt: RewardedAttemptKey,
        request: RewardedFlowRequest?
    ): RewardedShowData {
        // Pushes the temporary user id to CAS on every attempt, whatever the attempt's provider.
        CasAdsManager.updateUserId(TemporaryUserIdProvider.getOrGenerate())
        // A CAS rewarded attempt in webhook-only mode gets a new UUID, while a CAS interstitial
        // attempt or any attempt outside that mode gets null.
        return RewardedShowData(
            placement = adPlacement.toRewardShowName(attempt.type),
            customData = if (isWebhookOnlyMode() && attempt in webhookAttemptKeys()) generateUuid() else null
        )
    }

    /**
     * Both webhook-only mode and a non-blank customData are needed for the simple call, so a null
     * or blank id falls back to submitAdViewed even in webhook-only mode.
     */
    override fun submitReward(
        providerRawName: String,
        adType: AdRewardedType,
        customData: String?
    ): Observable<*> =
        if (isWebhookOnlyMode() && !customData.isNullOrBlank()) {
            adRewardProvider.submitAdViewedSimple(providerRawName, adType, customData)
        } else {
            adRewardProvider.submitAdViewed(providerRawName, adType)
        }
}
