/*
 * Exposes the receiver's trackRewardedCacheOutcome as a function of attempt key, optional
 * placement, Long, outcome reason and optional string, all forwarded unchanged.
 */
package com.dalsaLix.manager.ads.helper.reward

import com.dalsaLix.manager.ads.helper.reward.flow.RewardedAttemptKey
import com.dalsaLix.storage.domain.model.advertisement.AdOutcomeReason
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement

internal class AdsRewardHelperRewardedAdsCacheTracker(
    private val receiver: AdsRewardHelper,
) : (
    RewardedAttemptKey,
    AdPlacement?,
    Long,
    AdOutcomeReason,
    String?,
) -> Unit by receiver::trackRewardedCacheOutcome
