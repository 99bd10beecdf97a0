/*
 * Splits a pair of the reward list and the roll Result and routes it. Success passes both the list
 * and the won reward to onSuccess. Error reports a roll failure to Sentry and passes a resolved
 * message to onError. Other subtypes yield the generic unexpected-error string. The list is used
 * only on Success.
 */
package com.dalsaLix.utils.helper.daily_checkin

import com.dalsaLix.fork.utils.Callbacks.Callback1
import com.dalsaLix.fork.utils.Callbacks.Callback2
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.daily_checkin.DailyCheckInReward
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.utils.debug.SentryHelper
import com.dalsaLix.utils.extentions.common.isNetworkIssue
import io.sentry.SentryLevel
import org.telegram.messenger.R

internal class GetRewardsAndRollResultHandler(
    private val onSuccess: Callback2<List<DailyCheckInReward>, DailyCheckInReward>?,
    private val onError: Callback1<String>?
) : Function1<Pair<List<DailyCheckInReward>, Result<DailyCheckInReward>>, Unit> {
    override fun invoke(roll: Pair<List<DailyCheckInReward>, Result<DailyCheckInReward>>) {
        // The list arrives even when the roll failed, but the Error and fallback branches ignore
        // it. For example, seven rewards with a Success whose data is named Gold log "rewards
        // count: 7, win: Gold" and call onSuccess(list, Gold).
        val (rewards, result) = roll
        when (result) {
            is Result.Success -> {
                val logger = DailyCheckInHelper.dailyCheckInLogger
                if (StorageGateway.isLogsEnabled) {
                    logger.timber.d("${logger.tagPrefix} getRewardsAndRoll success | rewards count: ${rewards.size}, win: ${result.data.name}")
                }
                onSuccess?.invoke(rewards, result.data)
            }

            is Result.Error -> {
                val logger = DailyCheckInHelper.dailyCheckInLogger
                if (StorageGateway.isLogsEnabled) {
                    logger.timber.e("${logger.tagPrefix} getRewardsAndRoll roll error: ${result.error.errorMessage}")
                }
                // Only this branch reports to Sentry; the status goes in as a tag via toString(),
                // and isNetworkIssue picks WARNING over ERROR.
                SentryHelper.captureIssue(
                    type = "daily_checkin_special_reward_roll_failed",
                    message = "Special reward roll failed, cycle completed without a gift: ${result.error.getMessage(DailyCheckInHelper.resourceManager)}",
                    tags = mapOf(
                        "error_status" to result.error.status.toString()
                    ),
                    throwable = result.error.originThrowable,
                    level = if (result.error.isNetworkIssue()) SentryLevel.WARNING else SentryLevel.ERROR
                )
                onError?.invoke(result.error.getMessage(DailyCheckInHelper.resourceManager))
            }

            else -> {
                onError?.invoke(
                    DailyCheckInHelper.resourceManager.getString(R.string.common_error_unexpected)
                )
            }
        }
    }
}
