/*
 * Handles the Result of the status load. Success updates DailyCheckInHelper's shared status, and
 * Error either schedules a delayed retry or gives up. It uses the same retry rule as
 * LoadStatusWithRetryErrorHandler: online and attempt at most 5. The final give-up here also
 * reports through reportStatusNotLoaded.
 */
package com.dalsaLix.utils.helper.daily_checkin

import com.dalsaLix.storage.data.utils.extentions.autoDispose
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.daily_checkin.DailyCheckInStatusWithReward
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import io.reactivex.Single
import org.telegram.messenger.ApplicationLoader
import java.util.concurrent.TimeUnit

internal class LoadStatusWithRetryResultHandler(
    private val attempt: Int
) : (Any) -> Unit {
    override fun invoke(v: Any) {
        // Non-Result input throws on the cast; a Result that is neither Success nor Error is
        // ignored, with no log and no retry.
        val result = v as Result<*>
        if (result is Result.Success) {
            val logger = DailyCheckInHelper.dailyCheckInLogger
            if (StorageGateway.isLogsEnabled) {
                logger.timber.d("${logger.tagPrefix} loadStatus success")
            }
            // No force-refresh flag is passed here, unlike the getStatus path.
            DailyCheckInHelper.updateStatus(result.data as DailyCheckInStatusWithReward)
        } else if (result is Result.Error) {
            val hasNetwork = ApplicationLoader.isNetworkOnline()
            if (attempt <= 5 && hasNetwork) {
                val logger = DailyCheckInHelper.dailyCheckInLogger
                if (StorageGateway.isLogsEnabled) {
                    logger.timber.d("${logger.tagPrefix} loadStatus Result.Error retry $attempt/5 after error: ${result.error.errorMessage}")
                }
                // Waits two seconds on the computation scheduler, continues on the UI scheduler,
                // and passes the current attempt to LoadStatusWithRetryResultNextAttempt; the
                // subscription goes to autoDispose with DailyCheckInHelper.subscriptions.
                Single.timer(
                    2L,
                    TimeUnit.SECONDS,
                    DailyCheckInHelper.schedulersProvider.computation()
                )
                    .observeOn(DailyCheckInHelper.schedulersProvider.ui())
                    .doOnSubscribe(LoadStatusWithRetryResultSubscribeAction())
                    .subscribe(
                        LoadStatusWithRetryResultNextAttempt(attempt)
                    ).autoDispose(DailyCheckInHelper.subscriptions)
            } else if (!hasNetwork) {
                val logger = DailyCheckInHelper.dailyCheckInLogger
                if (StorageGateway.isLogsEnabled) {
                    logger.timber.e("${logger.tagPrefix} loadStatus Result.Error no network, skipping retries")
                }
            } else {
                val logger = DailyCheckInHelper.dailyCheckInLogger
                if (StorageGateway.isLogsEnabled) {
                    logger.timber.e("${logger.tagPrefix} loadStatus Result.Error retries exhausted after 5 attempts, last error: ${result.error.errorMessage}")
                }
                // Only reached online with attempt above 5, for example attempt 6.
                DailyCheckInHelper.reportStatusNotLoaded(result.error)
            }
        }
    }
}
