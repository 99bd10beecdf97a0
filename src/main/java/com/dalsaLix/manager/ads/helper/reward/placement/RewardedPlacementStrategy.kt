package com.dalsaLix.manager.ads.helper.reward.placement

import com.dalsaLix.manager.ads.AdRewardedType
import com.dalsaLix.manager.ads.config.AdsConfig
import com.dalsaLix.manager.ads.helper.reward.flow.RewardedAttemptKey
import com.dalsaLix.manager.ads.helper.reward.flow.RewardedFlowRequest
import com.dalsaLix.manager.ads.helper.reward.flow.RewardedShowData
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.advertisement.AdsProvider
import io.reactivex.Observable
import org.telegram.ui.LaunchActivity

/**
 * Strategy for how the rewarded ads flow is configured and finalized for a specific placement.
 *
 * The strategy handles placement-specific parts:
 * - precheck
 * - adType order
 * - provider whitelist
 * - show item name
 * - webhook id generation
 * - reward submission method
 * - request-scoped webhook-only mode
 *
 * @property adPlacement placement this strategy corresponds to
 */

interface RewardedPlacementStrategy {

    /**
     * The default shouldReserveWarmedAd calls isWebhookOnlyMode with no request, so
     * implementations must give a flow-wide answer when the request is null. Any state set in
     * onFlowStarted should be reset in onFlowFinished so it does not leak into the next flow.
     */
    val adPlacement: AdPlacement

    /**
     * Runs a check before the main flow starts.
     *
     * Emits [AdRewardedPrecheckResult.Ok] to continue.
     */
    fun performPrecheck(activity: LaunchActivity): Observable<AdRewardedPrecheckResult>

    /** Request-scoped hook called once when the flow starts. */
    fun onFlowStarted()

    /** Request-scoped hook called once when the flow finishes. */
    fun onFlowFinished(reason: String)

    /** Order of adTypes for attempt generation. */
    fun resolveTypeOrder(type: AdRewardedType?, adsConfig: AdsConfig): List<AdRewardedType>

    /** Filters the configured providers for this placement. */
    fun filterProviders(configProviders: List<AdsProvider>): List<AdsProvider>

    /** Attempt keys that get a webhook id when [isWebhookOnlyMode] is on. */
    fun webhookAttemptKeys(): List<RewardedAttemptKey>

    /** Whether this flow was started in webhook-only mode. */
    fun isWebhookOnlyMode(request: RewardedFlowRequest? = null): Boolean

    /** Preserve warmed ad only in webhook-only mode. */
    fun shouldReserveWarmedAd(): Boolean = isWebhookOnlyMode()

    /** Builds data used for showing a rewarded ad. */
    fun showDataForAttempt(
        attempt: RewardedAttemptKey,
        request: RewardedFlowRequest?
    ): RewardedShowData?

    /** Whether the success callback should trigger a reward submission for this attempt. */
    fun shouldSubmitReward(
        attempt: RewardedAttemptKey,
        webhookId: String?,
        request: RewardedFlowRequest?
    ): Boolean = true

    /** Sends the reward request with the placement-specific method. */
    fun submitReward(
        providerRawName: String,
        adType: AdRewardedType,
        customData: String?
    ): Observable<*>
}
