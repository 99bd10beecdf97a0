package com.dalsaLix.manager.ads.helper.reward.placement

import com.dalsaLix.storage.data.network.model.error.ErrorModel

/** Outcome of a placement's check before its rewarded flow loads an ad. */
sealed class AdRewardedPrecheckResult {
    /** The flow may go on. */
    object Ok : AdRewardedPrecheckResult()

    /** The user can't watch now; [userMessage] says why. */
    class Blocked(val userMessage: String) : AdRewardedPrecheckResult()

    /** The check failed; [cause] is reported unless it is a network or auth error. */
    class Error(val userMessage: String?, val cause: ErrorModel?) : AdRewardedPrecheckResult()
}
