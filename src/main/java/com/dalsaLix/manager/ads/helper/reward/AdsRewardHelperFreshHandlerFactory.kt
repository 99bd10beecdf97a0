/*
 * Exposes the receiver's newHandlerFor as a function from an attempt key to a handler, which may
 * be null.
 */
package com.dalsaLix.manager.ads.helper.reward

import com.dalsaLix.manager.ads.helper.reward.flow.RewardedAttemptKey
import com.dalsaLix.manager.ads.helper.reward.handler.RewardedAttemptHandler

internal class AdsRewardHelperFreshHandlerFactory(
    private val receiver: AdsRewardHelper,
) : (RewardedAttemptKey) -> RewardedAttemptHandler? by receiver::newHandlerFor
