/*
 * Runs rewarded ads requested by mini apps, where the reward is never submitted from this class.
 * Webhook-only mode requires a mini-app context whose submitToBackend flag is set, and the
 * WebhookOnlyModeGate must also be active. In that mode, the CAS rewarded attempt is shown under a
 * name built from the game and placement ids, and it carries the mini app's custom data.
 * submitReward always answers with an immediate success and makes no call.
 */
package com.dalsaLix.manager.ads.helper.reward.placement

import com.dalsaLix.fork.extensions.userConfig
import com.dalsaLix.manager.ads.AdRewardedType
import com.dalsaLix.manager.ads.cas.CasAdsManager
import com.dalsaLix.manager.ads.config.AdsConfig
import com.dalsaLix.manager.ads.helper.reward.flow.RewardedAttemptKey
import com.dalsaLix.manager.ads.helper.reward.flow.RewardedFlowRequest
import com.dalsaLix.manager.ads.helper.reward.flow.RewardedShowData
import com.dalsaLix.storage.data.utils.extentions.generateUuid
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.advertisement.AdsProvider
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import io.reactivex.Observable
import org.telegram.ui.LaunchActivity

class MiniAppRewardedPlacementStrategy(
    private val preferenceHelper: PreferenceHelper,
) : RewardedPlacementStrategy {
    override val adPlacement: AdPlacement = AdPlacement.MINI_APP
    private val webhookOnlyGate = WebhookOnlyModeGate(preferenceHelper)

    override fun onFlowStarted() {
        webhookOnlyGate.onFlowStarted()
    }

    override fun onFlowFinished(reason: String) {
        webhookOnlyGate.onFlowFinished()
    }

    override fun performPrecheck(activity: LaunchActivity): Observable<AdRewardedPrecheckResult> {
        return Observable.just(AdRewardedPrecheckResult.Ok)
    }

    override fun resolveTypeOrder(type: AdRewardedType?, adsConfig: AdsConfig): List<AdRewardedType> {
        return when {
            // A requested type is used alone, with no fallback to other types.
            type != null -> listOf(type)
            else -> listOf(AdRewardedType.REWARDED, AdRewardedType.INTERSTITIAL)
        }
    }

    override fun filterProviders(configProviders: List<AdsProvider>): List<AdsProvider> {
        return configProviders.filter { it != AdsProvider.AdsProviderRemote }
    }

    override fun isWebhookOnlyMode(request: RewardedFlowRequest?): Boolean {
        // A null request, or one without a mini-app context, is never webhook-only.
        val context = request?.miniAppContext ?: return false
        return context.submitToBackend && webhookOnlyGate.isWebhookOnly
    }

    /**
     * Looks only at the gate, so it can return true even when no request is in webhook-only mode.
     */
    override fun shouldReserveWarmedAd(): Boolean {
        return webhookOnlyGate.isWebhookOnly
    }

    override fun webhookAttemptKeys(): List<RewardedAttemptKey> {
        return listOf(RewardedAttemptKey(AdsProvider.AdsProviderCas, AdRewardedType.REWARDED))
    }

    override fun showDataForAttempt(
        attempt: RewardedAttemptKey,
        request: RewardedFlowRequest?,
    ): RewardedShowData? {
        if (!isWebhookOnlyMode(request)) return null
        if (attempt !in webhookAttemptKeys()) return null

        val context = request?.miniAppContext ?: return null
        // Missing ids become empty strings; for example, gameId "g1" with a null placement gives
        // the name "g1__".
        val gameId = context.gameId.orEmpty()
        val placementId = context.placement.orEmpty()
        // Blank or missing custom data from the mini app is replaced with a new UUID.
        val customData = context.miniAppCustomData?.takeIf { it.isNotBlank() } ?: generateUuid()
        CasAdsManager.updateUserId(userConfig().clientUserId.toString())
        return RewardedShowData(
            "${gameId}__${placementId}",
            customData,
        )
    }

    override fun shouldSubmitReward(
        attempt: RewardedAttemptKey,
        customData: String?,
        request: RewardedFlowRequest?,
    ): Boolean {
        // Every attempt goes on to submitReward, which does nothing here.
        return true
    }

    override fun submitReward(
        providerRawName: String,
        adType: AdRewardedType,
        customData: String?,
    ): Observable<*> {
        // Emits one success with no network call, so the flow completes without crediting anything
        // from this class.
        return Observable.just(Result.Success(Unit))
    }
}
