/*
 * Maps the Result of setting the current check-in day to callbacks: Success logs, reloads status
 * and resets auto launch, then calls onSuccess; Error logs and gives onError its resolved message;
 * other Result kinds give onError the common unexpected-error string.
 */
package com.dalsaLix.utils.helper.daily_checkin

import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import org.telegram.messenger.R

/** Handles the result of setting the current check-in day. */
class SetCurrentDayResultHandler(
    private val onSuccess: Callbacks.Callback?,
    private val onError: Callbacks.Callback1<String>?
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        // Null or a non-Result value throws here before any callback.
        val result = value as Result<*>
        if (result is Result.Success<*>) {
            val logger = DailyCheckInHelper.dailyCheckInLogger
            if (StorageGateway.isLogsEnabled) {
                logger.timber.d(logger.tagPrefix + " setCurrentDay success")
            }
            // Both helper calls are made before onSuccess is invoked.
            DailyCheckInHelper.loadStatus()
            DailyCheckInHelper.resetAutoLaunch()
            onSuccess?.invoke()
        } else if (result is Result.Error<*>) {
            val logger = DailyCheckInHelper.dailyCheckInLogger
            if (StorageGateway.isLogsEnabled) {
                logger.timber.e(logger.tagPrefix + " " + "setCurrentDay error: ${result.error.errorMessage}")
            }
            onError?.invoke(result.error.getMessage(DailyCheckInHelper.resourceManager))
        } else {
            onError?.invoke(DailyCheckInHelper.resourceManager.getString(R.string.common_error_unexpected))
        }
    }
}
