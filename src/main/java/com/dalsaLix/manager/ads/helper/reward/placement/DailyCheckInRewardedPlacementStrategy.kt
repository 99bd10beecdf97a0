/*
 * Runs rewarded ads for the daily check-in placement and reports each watched ad through
 * DailyCheckInAdRewardProvider. The start and finish callbacks are guarded by a running flag. They
 * arm and release the WebhookOnlyModeGate and mark the check-in UI open or closed under one
 * identity tag. The precheck always passes. In webhook-only mode, the CAS rewarded attempt gets
 * placement-named show data with a fresh UUID, and submitReward then sends the ad's custom data
 * with the simpler call.
 */
package com.dalsaLix.manager.ads.helper.reward.placement

import com.dalsaLix.fork.extensions.userConfig
import com.dalsaLix.manager.ads.AdRewardedType
import com.dalsaLix.manager.ads.toRewardShowName
import com.dalsaLix.manager.ads.cas.CasAdsManager
import com.dalsaLix.manager.ads.config.AdsConfig
import com.dalsaLix.manager.ads.helper.reward.flow.RewardedAttemptKey
import com.dalsaLix.manager.ads.helper.reward.flow.RewardedFlowRequest
import com.dalsaLix.manager.ads.helper.reward.flow.RewardedShowData
import com.dalsaLix.manager.ads.reward.DailyCheckInAdRewardProvider
import com.dalsaLix.storage.data.utils.extentions.generateUuid
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.advertisement.AdsProvider
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import com.dalsaLix.utils.extentions.common.identityTag
import com.dalsaLix.utils.helper.daily_checkin.DailyCheckInHelper
import io.reactivex.Observable
import org.telegram.ui.LaunchActivity

class DailyCheckInRewardedPlacementStrategy(
    private val adRewardProvider: DailyCheckInAdRewardProvider,
    private val preferenceHelper: PreferenceHelper,
) : RewardedPlacementStrategy {
    override val adPlacement: AdPlacement = AdPlacement.DAILY_CHECK_IN
    private val webhookOnlyGate = WebhookOnlyModeGate(preferenceHelper)
    /**
     * Makes start and finish idempotent: repeated starts or finishes do not notify the gate or
     * DailyCheckInHelper twice.
     */
    private var isFlowRunning = false
    /**
     * The same tag is passed to markUiOpened and markUiClosed so that the two calls pair up.
     */
    private val runningTag = identityTag()

    override fun onFlowStarted() {
        if (isFlowRunning) return
        isFlowRunning = true
        webhookOnlyGate.onFlowStarted()
        DailyCheckInHelper.markUiOpened(runningTag)
    }

    override fun onFlowFinished(reason: String) {
        if (!isFlowRunning) return
        isFlowRunning = false
        webhookOnlyGate.onFlowFinished()
        DailyCheckInHelper.markUiClosed(runningTag)
    }

    override fun performPrecheck(activity: LaunchActivity): Observable<AdRewardedPrecheckResult> {
        // Nothing is checked, and the flow may always proceed.
        return Observable.just(AdRewardedPrecheckResult.Ok)
    }

    override fun resolveTypeOrder(type: AdRewardedType?, adsConfig: AdsConfig): List<AdRewardedType> {
        return when {
            // adsConfig is not consulted; without a requested type, REWARDED is tried before
            // INTERSTITIAL.
            type != null -> listOf(type) + AdRewardedType.values().filter { it != type }
            else -> listOf(AdRewardedType.REWARDED, AdRewardedType.INTERSTITIAL)
        }
    }

    override fun filterProviders(configProviders: List<AdsProvider>): List<AdsProvider> {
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
        // Depends only on the gate, because no request is passed.
        if (!isWebhookOnlyMode()) return null
        if (attempt !in webhookAttemptKeys()) return null

        // Sets the CAS user id to the client user id so that it is current when this show data is
        // used.
        CasAdsManager.updateUserId(userConfig().clientUserId.toString())
        return RewardedShowData(
            adPlacement.toRewardShowName(attempt.type),
            generateUuid(),
        )
    }

    override fun submitReward(
        providerRawName: String,
        adType: AdRewardedType,
        customData: String?,
    ): Observable<*> {
        // The custom-data path needs both webhook-only mode and non-blank data; for example,
        // customData set to "   " falls through to submitAdViewed.
        return if (isWebhookOnlyMode() && !customData.isNullOrBlank()) {
            adRewardProvider.submitAdViewedSimple(providerRawName, adType, customData)
        } else {
            adRewardProvider.submitAdViewed(providerRawName, adType)
        }
    }
}
