package com.dalsaLix.manager.ads.helper.reward.planner

import com.dalsaLix.manager.ads.AdRewardedType
import com.dalsaLix.manager.ads.config.AdsConfig
import com.dalsaLix.manager.ads.helper.reward.flow.RewardedAttemptKey
import com.dalsaLix.manager.ads.helper.reward.flow.RewardedFlowRequest
import com.dalsaLix.manager.ads.helper.reward.placement.RewardedPlacementStrategy

/**
 * Builds the ordered attempts of one rewarded flow: the strategy's type order crossed with the
 * configured rewarded providers that the strategy keeps, type first. Only keys that have a
 * handler are kept.
 */
class RewardedAttemptPlanner {

    fun buildAttempts(
        strategy: RewardedPlacementStrategy,
        type: AdRewardedType?,
        adsConfig: AdsConfig,
        availableKeys: Set<RewardedAttemptKey>,
        request: RewardedFlowRequest?,
    ): List<RewardedAttemptKey> {
        val providers = strategy.filterProviders(adsConfig.rewardedAdsProviders.distinct())
        return strategy.resolveTypeOrder(type, adsConfig).distinct().flatMap { adType ->
            providers.map { RewardedAttemptKey(it, adType) }
        }.filter { it in availableKeys }
    }
}
