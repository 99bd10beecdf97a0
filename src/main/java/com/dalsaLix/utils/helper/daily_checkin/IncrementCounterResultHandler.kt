/*
 * Turns the Result of the counter increment into callbacks. Success fires onSuccess, which takes
 * no argument. Error sends a localized message to onError, and any other Result type sends the
 * generic unexpected-error string. Nothing is stored on DailyCheckInHelper here.
 */
package com.dalsaLix.utils.helper.daily_checkin

import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import org.telegram.messenger.R

internal class IncrementCounterResultHandler(
    private val onSuccess: Callbacks.Callback?,
    private val onError: Callbacks.Callback1<String>?
) : (Any) -> Unit {
    override fun invoke(v: Any) {
        // Throws ClassCastException if anything other than a Result arrives.
        val result = v as Result<*>
        if (result is Result.Success) {
            val logger = DailyCheckInHelper.dailyCheckInLogger
            if (StorageGateway.isLogsEnabled) {
                logger.timber.d("${logger.tagPrefix} incrementCounter success")
            }
            onSuccess?.invoke()
        } else if (result is Result.Error) {
            val logger = DailyCheckInHelper.dailyCheckInLogger
            if (StorageGateway.isLogsEnabled) {
                // Unlike the status handler, only the error message is logged, not the status.
                logger.timber.e(
                    "${logger.tagPrefix} incrementCounter error: ${result.error.errorMessage}"
                )
            }
            onError?.invoke(result.error.getMessage(DailyCheckInHelper.resourceManager))
        } else {
            onError?.invoke(DailyCheckInHelper.resourceManager.getString(R.string.common_error_unexpected))
        }
    }
}
