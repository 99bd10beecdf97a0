/*
 * Maps the Result of the fakeWatchAd call to callbacks. Success also triggers
 * DailyCheckInHelper.loadStatus, Error passes a resolved message to onError, and other Result
 * subtypes pass the generic unexpected-error string.
 */
package com.dalsaLix.utils.helper.daily_checkin

import com.dalsaLix.fork.utils.Callbacks.Callback
import com.dalsaLix.fork.utils.Callbacks.Callback1
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import org.telegram.messenger.R

internal class FakeWatchAdResultHandler(private val onSuccess: Callback?, private val onError: Callback1<String>?) : Function1<Result<Unit>, Unit> {
    override fun invoke(result: Result<Unit>) {
        when (result) {
            is Result.Success -> {
                val logger = DailyCheckInHelper.dailyCheckInLogger
                if (StorageGateway.isLogsEnabled) {
                    logger.timber.d("${logger.tagPrefix} fakeWatchAd success")
                }
                // loadStatus is called before onSuccess, so the caller reacts only after that call
                // was made; onSuccess receives no data of its own.
                DailyCheckInHelper.loadStatus()
                onSuccess?.invoke()
            }

            is Result.Error -> {
                val logger = DailyCheckInHelper.dailyCheckInLogger
                if (StorageGateway.isLogsEnabled) {
                    logger.timber.e("${logger.tagPrefix} fakeWatchAd error: ${result.error.errorMessage}")
                }
                // Errors are only logged, gated by isLogsEnabled, and are never reported to Sentry
                // in this handler.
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
