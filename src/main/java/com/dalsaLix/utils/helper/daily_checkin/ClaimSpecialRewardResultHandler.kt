/*
 * Turns the Result of a special reward claim into callbacks. Success logs and fires onSuccess.
 * Error logs, reports to Sentry and fires onError with a resolved message. Any other Result
 * subtype yields the generic unexpected-error string. Debug and error logs are written only while
 * StorageGateway.isLogsEnabled is true, but the Sentry report is sent regardless of that flag.
 */
package com.dalsaLix.utils.helper.daily_checkin

import com.dalsaLix.fork.utils.Callbacks.Callback
import com.dalsaLix.fork.utils.Callbacks.Callback1
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.utils.debug.SentryHelper
import com.dalsaLix.utils.extentions.common.isNetworkIssue
import io.sentry.SentryLevel
import org.telegram.messenger.R

internal class ClaimSpecialRewardResultHandler(
    private val onSuccess: Callback?,
    private val onError: Callback1<String>?
) : Function1<Result<Unit>, Unit> {
    override fun invoke(result: Result<Unit>) {
        when (result) {
            is Result.Success -> {
                val logger = DailyCheckInHelper.dailyCheckInLogger
                if (StorageGateway.isLogsEnabled) {
                    logger.timber.d("${logger.tagPrefix} claimSpecialReward success")
                }
                onSuccess?.invoke()
            }

            is Result.Error -> {
                val logger = DailyCheckInHelper.dailyCheckInLogger
                if (StorageGateway.isLogsEnabled) {
                    logger.timber.e("${logger.tagPrefix} claimSpecialReward error: ${result.error.errorMessage}")
                }
                // The error status is attached as a tag through its toString() text, and
                // originThrowable is passed along with the report; network issues drop the level
                // to WARNING.
                SentryHelper.captureIssue(
                    type = "daily_checkin_special_reward_claim_failed",
                    message = "Special reward claim rejected: ${result.error.getMessage(DailyCheckInHelper.resourceManager)}",
                    tags = mapOf(
                        "error_status" to result.error.status.toString()
                    ),
                    throwable = result.error.originThrowable,
                    level = if (result.error.isNetworkIssue()) SentryLevel.WARNING else SentryLevel.ERROR
                )
                onError?.invoke(result.error.getMessage(DailyCheckInHelper.resourceManager))
            }

            else -> {
                // No callback receives the result itself here, and onSuccess is never called for
                // these subtypes.
                onError?.invoke(
                    DailyCheckInHelper.resourceManager.getString(R.string.common_error_unexpected)
                )
            }
        }
    }
}
