/*
 * Routes the Result of loading the daily check-in reward list. Success logs the count and passes
 * the list to onSuccess. Error passes the message resolved through resourceManager to onError.
 * Other Result subtypes pass the generic unexpected-error string. Nothing here goes to Sentry.
 */
package com.dalsaLix.utils.helper.daily_checkin

import com.dalsaLix.fork.utils.Callbacks.Callback1
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.daily_checkin.DailyCheckInReward
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import org.telegram.messenger.R

internal class GetRewardsResultHandler(
    private val onSuccess: Callback1<List<DailyCheckInReward>>?,
    private val onError: Callback1<String>?
) : Function1<Result<List<DailyCheckInReward>>, Unit> {
    override fun invoke(result: Result<List<DailyCheckInReward>>) {
        when (result) {
            is Result.Success -> {
                val logger = DailyCheckInHelper.dailyCheckInLogger
                if (StorageGateway.isLogsEnabled) {
                    logger.timber.d("${logger.tagPrefix} getRewards success | rewards count: ${result.data.size}")
                }
                // An empty list is still a Success and reaches onSuccess unchanged, logged as
                // "rewards count: 0".
                onSuccess?.invoke(result.data)
            }

            is Result.Error -> {
                val logger = DailyCheckInHelper.dailyCheckInLogger
                if (StorageGateway.isLogsEnabled) {
                    logger.timber.e("${logger.tagPrefix} getRewards roll error: ${result.error.errorMessage}")
                }
                onError?.invoke(result.error.getMessage(DailyCheckInHelper.resourceManager))
            }

            else -> {
                // A null onError drops this outcome silently, as with every nullable callback in
                // this handler.
                onError?.invoke(
                    DailyCheckInHelper.resourceManager.getString(R.string.common_error_unexpected)
                )
            }
        }
    }
}
