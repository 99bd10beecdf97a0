/*
 * Decides how rewarded ads run for the AI credits placement and reports watched ads as credit
 * claims. A flow starts with onFlowStarted, which arms the shared WebhookOnlyModeGate, and ends
 * with onFlowFinished, which releases it. Between these calls, performPrecheck asks
 * AiCreditsInteractor whether an ad may be watched. resolveTypeOrder and filterProviders then pick
 * which ad types and providers to try. When the gate reports webhook-only mode, the CAS rewarded
 * attempt gets its own show data and skips submitReward. Every other attempt submits the view
 * through AiAdRewardProvider.
 */
package com.dalsaLix.manager.ads.helper.reward.placement

import com.dalsaLix.billing.domain.interactor.AiCreditsInteractor
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.userConfig
import com.dalsaLix.manager.ads.AdRewardedType
import com.dalsaLix.manager.ads.toRewardShowName
import com.dalsaLix.manager.ads.cas.CasAdsManager
import com.dalsaLix.manager.ads.config.AdsConfig
import com.dalsaLix.manager.ads.helper.reward.flow.RewardedAttemptKey
import com.dalsaLix.manager.ads.helper.reward.flow.RewardedFlowRequest
import com.dalsaLix.manager.ads.helper.reward.flow.RewardedShowData
import com.dalsaLix.manager.ads.reward.AiAdRewardProvider
import com.dalsaLix.storage.data.network.model.error.ErrorModel
import com.dalsaLix.storage.data.utils.extentions.generateUuid
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.advertisement.AdsProvider
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.utils.extentions.common.getMessage
import io.reactivex.Observable
import org.telegram.messenger.R
import org.telegram.ui.LaunchActivity

class AiRewardedPlacementStrategy(
    private val aiInteractor: AiCreditsInteractor,
    private val resourceManager: ResourceManager,
    private val preferenceHelper: PreferenceHelper,
) : RewardedPlacementStrategy {
    override val adPlacement: AdPlacement = AdPlacement.AI_CREDITS
    /**
     * The gate reads the flag from preferences and is toggled only by the flow start and finish
     * callbacks below.
     */
    private val webhookOnlyGate = WebhookOnlyModeGate(preferenceHelper)
    private val rewardProvider = AiAdRewardProvider(aiInteractor)

    override fun onFlowStarted() {
        webhookOnlyGate.onFlowStarted()
    }

    override fun onFlowFinished(reason: String) {
        webhookOnlyGate.onFlowFinished()
    }

    /**
     * Emits Ok, Blocked or Error, so the caller sees a result rather than a stream failure in the
     * mapped cases.
     */
    override fun performPrecheck(activity: LaunchActivity): Observable<AdRewardedPrecheckResult> {
        return aiInteractor.getAdsStatus()
            .flatMap { result ->
                when (result) {
                    is Result.Success<*> -> Observable.just(
                        if (result.data?.canWatch == true) {
                            AdRewardedPrecheckResult.Ok
                        } else {
                            AdRewardedPrecheckResult.Blocked(
                                forkString(R.string.ai_rewarded_ads_can_not_watch),
                            )
                        },
                    )

                    is Result.Error<*> -> Observable.just(
                        AdRewardedPrecheckResult.Error(result.error.getMessage(resourceManager), result.error),
                    )

                    else -> Observable.empty()
                }
            }
            .onErrorReturn { error ->
                AdRewardedPrecheckResult.Error(error.getMessage(resourceManager), ErrorModel(error))
            }
    }

    override fun resolveTypeOrder(type: AdRewardedType?, adsConfig: AdsConfig): List<AdRewardedType> {
        return when {
            // An explicit type goes first, and the other enum values follow in declaration order
            // as fallbacks; for example, REWARDED gives REWARDED and then the remaining types.
            type != null -> listOf(type) + AdRewardedType.values().filter { it != type }
            // With no requested type, the interstitial flag in AdsConfig decides which of the two
            // types is tried first.
            adsConfig.isInterstitialEnabled -> listOf(AdRewardedType.INTERSTITIAL, AdRewardedType.REWARDED)
            else -> listOf(AdRewardedType.REWARDED, AdRewardedType.INTERSTITIAL)
        }
    }

    override fun filterProviders(configProviders: List<AdsProvider>): List<AdsProvider> {
        // Drops AdsProviderRemote and keeps the other providers in their config order; an empty
        // list stays empty.
        return configProviders.filter { it != AdsProvider.AdsProviderRemote }
    }

    override fun isWebhookOnlyMode(request: RewardedFlowRequest?): Boolean {
        return webhookOnlyGate.isWebhookOnly
    }

    override fun webhookAttemptKeys(): List<RewardedAttemptKey> {
        return listOf(RewardedAttemptKey(AdsProvider.AdsProviderCas, AdRewardedType.REWARDED))
    }

    override fun showDataForAttempt(
        attempt: RewardedAttemptKey,
        request: RewardedFlowRequest?,
    ): RewardedShowData? {
        // Called without a request, so the result depends only on the gate.
        if (!isWebhookOnlyMode()) return null
        // Only the single CAS rewarded key gets custom show data, and every other attempt falls
        // back to the caller's default (null).
        if (attempt !in webhookAttemptKeys()) return null

        // Sets the CAS user id to the client user id before the show data is built.
        CasAdsManager.updateUserId(userConfig().clientUserId.toString())
        // The show name comes from this placement plus the attempt type, and a fresh UUID is
        // generated for each call.
        return RewardedShowData(
            adPlacement.toRewardShowName(attempt.type),
            generateUuid(),
        )
    }

    override fun shouldSubmitReward(
        attempt: RewardedAttemptKey,
        customData: String?,
        request: RewardedFlowRequest?,
    ): Boolean {
        // Returns false exactly when showDataForAttempt returned data: webhook-only mode combined
        // with the CAS rewarded key. For example, CAS interstitial in webhook-only mode still
        // returns true.
        return !isWebhookOnlyMode() || attempt !in webhookAttemptKeys()
    }

    override fun submitReward(
        providerRawName: String,
        adType: AdRewardedType,
        customData: String?,
    ): Observable<*> {
        // customData is ignored here, and only the provider name and ad type are reported.
        return rewardProvider.submitAdViewed(providerRawName, adType)
    }
}
