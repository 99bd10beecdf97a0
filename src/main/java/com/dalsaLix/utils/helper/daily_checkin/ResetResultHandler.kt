/*
 * Turns the Result of a reset into follow-up work. Success clears special rewards, resets auto
 * launch, reloads status and then calls onSuccess. Error logs and passes a message built by
 * getMessage to onError. Any other Result gives onError the common unexpected-error string. No
 * branch shows a bulletin.
 */
package com.dalsaLix.utils.helper.daily_checkin

import com.dalsaLix.fork.utils.Callbacks.Callback
import com.dalsaLix.fork.utils.Callbacks.Callback1
import com.dalsaLix.storage.data.utils.extentions.autoDispose
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import org.telegram.messenger.R

/**
 * Result handler for reset result - handles Success, Error, and fallback cases
 */
private class ResetResultHandler(
    private val onSuccess: Callback?,
    private val onError: Callback1<String?>?
) : Function1<Result<Unit>, Unit> {
    override fun invoke(result: Result<Unit>) {
        when (result) {
            is Result.Success -> {
                val logger = DailyCheckInHelper.dailyCheckInLogger
                if (StorageGateway.isLogsEnabled) {
                    logger.timber.d("${logger.tagPrefix} reset success")
                }
                // Failures of resetFullSpecialRewards are only logged. onSuccess below is called
                // without waiting for this call to finish. The subscription is tied to
                // DailyCheckInHelper.subscriptions.
                DailyCheckInHelper.dailyCheckInInteractor.resetFullSpecialRewards()
                    .observeOn(DailyCheckInHelper.schedulersProvider.ui())
                    .subscribe(
                        { },
                        { error -> error.timberErr() }
                    )
                    .autoDispose(DailyCheckInHelper.subscriptions)
                DailyCheckInHelper.resetAutoLaunch()
                DailyCheckInHelper.loadStatus()
                onSuccess?.invoke()
            }
            is Result.Error -> {
                val logger = DailyCheckInHelper.dailyCheckInLogger
                if (StorageGateway.isLogsEnabled) {
                    logger.timber.e("${logger.tagPrefix} reset error: ${result.error.errorMessage}")
                }
                onError?.invoke(result.error.getMessage(DailyCheckInHelper.resourceManager))
            }
            else -> {
                // Fallback for Result subtypes other than Success and Error, so that onError is
                // still called once.
                onError?.invoke(DailyCheckInHelper.resourceManager.getString(R.string.common_error_unexpected))
            }
        }
    }
}
