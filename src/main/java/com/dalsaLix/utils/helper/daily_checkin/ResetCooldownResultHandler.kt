/*
 * Turns the Result of a cooldown reset into callbacks: Success logs, asks the helper to reload
 * status and then calls onSuccess; Error logs and passes its resolved message to onError; any
 * other Result gives onError the common unexpected-error string.
 */
package com.dalsaLix.utils.helper.daily_checkin

import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import org.telegram.messenger.R

/** Handles the result of resetting the check-in cooldown. */
class ResetCooldownResultHandler(
    private val onSuccess: Callbacks.Callback?,
    private val onError: Callbacks.Callback1<String>?
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        // Null or a non-Result value throws here instead of reaching onError.
        val result = value as Result<*>
        if (result is Result.Success<*>) {
            val logger = DailyCheckInHelper.dailyCheckInLogger
            if (StorageGateway.isLogsEnabled) {
                logger.timber.d(logger.tagPrefix + " resetCooldown success")
            }
            // Status reload is requested before onSuccess, so the callback runs after it has been
            // requested.
            DailyCheckInHelper.loadStatus()
            onSuccess?.invoke()
        } else if (result is Result.Error<*>) {
            val logger = DailyCheckInHelper.dailyCheckInLogger
            if (StorageGateway.isLogsEnabled) {
                logger.timber.e(logger.tagPrefix + " " + "resetCooldown error: ${result.error.errorMessage}")
            }
            onError?.invoke(result.error.getMessage(DailyCheckInHelper.resourceManager))
        } else {
            onError?.invoke(DailyCheckInHelper.resourceManager.getString(R.string.common_error_unexpected))
        }
    }
}
