/*
 * Sorts the Result of the status request by type. Success updates DailyCheckInHelper's shared
 * status and then reports the data. An UNAUTHORIZED error hands a GetStatusRetryCallback to
 * AuthGateHelper, so the same request can run again. Other errors and unknown Result types reach
 * onError as text.
 */
package com.dalsaLix.utils.helper.daily_checkin

import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.storage.data.network.model.error.firebase.ErrorStatus
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.daily_checkin.DailyCheckInStatusWithReward
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.utils.debug.SentryHelper
import com.dalsaLix.utils.helper.AuthGateHelper
import io.sentry.SentryLevel
import org.telegram.messenger.R
import org.telegram.ui.LaunchActivity

internal class GetStatusResultHandler(
    private val isForceRefresh: Boolean,
    private val onSuccess: Callbacks.Callback1<DailyCheckInStatusWithReward>?,
    private val onError: Callbacks.Callback1<String>?
) : (Any) -> Unit {
    override fun invoke(v: Any) {
        // The cast throws ClassCastException if v is not a Result, so the source must emit only
        // Result values.
        val result = v as Result<*>
        if (result is Result.Success) {
            val logger = DailyCheckInHelper.dailyCheckInLogger
            if (StorageGateway.isLogsEnabled) {
                logger.timber.d("${logger.tagPrefix} getStatus success")
            }
            // The shared status is updated before onSuccess runs, so the callback sees the helper
            // already holding the new data; isForceRefresh is forwarded unchanged.
            DailyCheckInHelper.updateStatus(result.data as DailyCheckInStatusWithReward, isForceRefresh)
            onSuccess?.invoke(result.data as DailyCheckInStatusWithReward)
        } else if (result is Result.Error) {
            val logger = DailyCheckInHelper.dailyCheckInLogger
            if (StorageGateway.isLogsEnabled) {
                val errorMessage =
                    result.error.errorMessage + " status:" + result.error.status
                logger.timber.e("${logger.tagPrefix} getStatus error: $errorMessage")
            }

            // Only UNAUTHORIZED takes the re-activation path; every other error status ends in
            // onError.
            if (result.error.status == ErrorStatus.UNAUTHORIZED) {
                // A fragment is needed to run the activation check; without one, the request is
                // dropped after a log line and a Sentry warning.
                val activity = LaunchActivity.getSafeLastFragment()
                if (activity == null) {
                    /**
                     * No fragment to re-activate — neither onSuccess nor onError will fire.
                     */
                    val droppedLogger = DailyCheckInHelper.dailyCheckInLogger
                    if (StorageGateway.isLogsEnabled) {
                        droppedLogger.timber.e(
                            "${droppedLogger.tagPrefix} getStatus unauthorized dropped, no fragment to re-activate"
                        )
                    }
                    SentryHelper.captureIssue(
                        "daily_checkin_status_unauthorized_dropped",
                        "Status request got UNAUTHORIZED with no fragment to re-activate — neither callback will ever fire",
                        level = SentryLevel.WARNING
                    )
                    return
                }
                // The retry callback carries the original flag and both callbacks, so a repeated
                // getStatus can still reach this caller's onSuccess or onError.
                AuthGateHelper.safeRunWithActivationCheck(
                    activity,
                    GetStatusRetryCallback(
                        isForceRefresh = isForceRefresh,
                        onSuccess = onSuccess,
                        onError = onError
                    )
                )
            } else {
                onError?.invoke(result.error.getMessage(DailyCheckInHelper.resourceManager))
            }
        } else {
            // Reached when the Result is neither Success nor Error; the caller gets the generic
            // unexpected-error string.
            onError?.invoke(DailyCheckInHelper.resourceManager.getString(R.string.common_error_unexpected))
        }
    }
}
