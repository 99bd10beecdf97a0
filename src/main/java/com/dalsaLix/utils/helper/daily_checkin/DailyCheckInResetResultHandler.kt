/*
 * Logs the outcome of a full special rewards reset; its (Any?) -> Unit shape fits
 * DailyCheckInHelperConsumer.
 */
package com.dalsaLix.utils.helper.daily_checkin

import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.system.StorageGateway

/** Logs the outcome of resetting the full special rewards. */
class DailyCheckInResetResultHandler : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        // A null or non-Result value makes this cast throw; Result kinds other than Success and
        // Error are ignored, with nothing logged or called.
        val result = value as Result<*>
        if (result is Result.Success<*>) {
            val logger = DailyCheckInHelper.dailyCheckInLogger
            if (StorageGateway.isLogsEnabled) {
                logger.timber.d(logger.tagPrefix + " resetFullSpecialRewards success")
            }
        } else if (result is Result.Error<*>) {
            val logger = DailyCheckInHelper.dailyCheckInLogger
            if (StorageGateway.isLogsEnabled) {
                logger.timber.e(logger.tagPrefix + " " + "resetFullSpecialRewards error: ${result.error.errorMessage}")
            }
        }
    }
}
