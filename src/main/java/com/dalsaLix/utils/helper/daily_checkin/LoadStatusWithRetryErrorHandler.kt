/*
 * Handles an exception thrown by the status load and decides whether to try again. Each failure is
 * first logged and shown on an attached view. Then, if the device is online and attempt is at most
 * 5, a two-second timer starts and passes attempt to LoadStatusWithRetryErrorNextAttempt.
 */
package com.dalsaLix.utils.helper.daily_checkin

import com.dalsaLix.storage.data.utils.extentions.autoDispose
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.ui.base.mvp.base.BaseView
import io.reactivex.Single
import org.telegram.messenger.ApplicationLoader
import java.util.concurrent.TimeUnit

internal class LoadStatusWithRetryErrorHandler(
    private val viewState: BaseView?,
    private val attempt: Int
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        error.timberErr()
        viewState?.showErrorBulletin(error.message ?: "")
        val hasNetwork = ApplicationLoader.isNetworkOnline()
        // Attempt 5 still retries and attempt 6 does not. Being offline stops retrying at any
        // count, and the offline branch is checked before the exhausted one, so attempt 7 while
        // offline logs the no-network line.
        if (attempt <= 5 && hasNetwork) {
            val logger = DailyCheckInHelper.dailyCheckInLogger
            if (StorageGateway.isLogsEnabled) {
                logger.timber.d("${logger.tagPrefix} loadStatus onError retry $attempt/5 after error: ${error.message}")
            }
            // The delay runs on the computation scheduler and the next attempt is observed on the
            // UI scheduler; the subscription is passed to autoDispose with
            // DailyCheckInHelper.subscriptions.
            Single.timer(
                2L,
                TimeUnit.SECONDS,
                DailyCheckInHelper.schedulersProvider.computation()
            )
                .observeOn(DailyCheckInHelper.schedulersProvider.ui())
                .doOnSubscribe(LoadStatusWithRetryErrorSubscribeAction())
                .subscribe(
                    LoadStatusWithRetryErrorNextAttempt(attempt)
                ).autoDispose(DailyCheckInHelper.subscriptions)
        } else if (!hasNetwork) {
            val logger = DailyCheckInHelper.dailyCheckInLogger
            if (StorageGateway.isLogsEnabled) {
                logger.timber.e("${logger.tagPrefix} loadStatus onError no network, skipping retries")
            }
        } else {
            // Unlike the Result.Error path, running out of retries here only logs;
            // reportStatusNotLoaded is not called.
            val logger = DailyCheckInHelper.dailyCheckInLogger
            if (StorageGateway.isLogsEnabled) {
                logger.timber.e("${logger.tagPrefix} loadStatus onError retries exhausted after 5 attempts, last error: ${error.message}")
            }
        }
    }
}
