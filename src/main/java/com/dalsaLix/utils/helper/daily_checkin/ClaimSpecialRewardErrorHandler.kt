/*
 * Handles a throwable raised while claiming the special reward by logging it, showing its raw
 * message on the view, reporting it to Sentry and passing a resolved message to the caller. The
 * steps run in sequence inside invoke, and a null viewState or onError simply skips that step.
 */
package com.dalsaLix.utils.helper.daily_checkin

import com.dalsaLix.fork.utils.Callbacks.Callback1
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.ui.base.mvp.base.BaseView
import com.dalsaLix.utils.debug.SentryHelper
import com.dalsaLix.utils.extentions.common.getMessage
import com.dalsaLix.utils.extentions.common.isNetworkIssue
import io.sentry.SentryLevel

internal class ClaimSpecialRewardErrorHandler(
    private val viewState: BaseView?,
    private val onError: Callback1<String>?
) : Function1<Throwable, Unit> {
    override fun invoke(e: Throwable) {
        timberErr(e)
        viewState?.showErrorBulletin(e.message.orEmpty())
        val logger = DailyCheckInHelper.dailyCheckInLogger
        if (StorageGateway.isLogsEnabled) {
            logger.timber.e("${logger.tagPrefix} claimSpecialReward error: ${e.message}")
        }
        // Failures that isNetworkIssue flags go to Sentry as WARNING and all others as ERROR, so
        // only non-network failures count at error severity.
        SentryHelper.captureIssue(
            type = "daily_checkin_special_reward_claim_failed",
            message = "Special reward claim threw, the gift stays unclaimed",
            throwable = e,
            level = if (e.isNetworkIssue()) SentryLevel.WARNING else SentryLevel.ERROR
        )
        onError?.invoke(e.getMessage(DailyCheckInHelper.resourceManager))
    }
}
