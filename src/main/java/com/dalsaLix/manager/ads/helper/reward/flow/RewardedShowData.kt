package com.dalsaLix.manager.ads.helper.reward.flow

/** Data passed to the handler on [com.dalsaLix.manager.ads.helper.reward.handler.RewardedAttemptHandler.show] */
class RewardedShowData(val placement: String?, val customData: String?)
