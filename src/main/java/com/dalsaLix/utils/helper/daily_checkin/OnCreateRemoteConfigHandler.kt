/*
 * Routes a remote config Result. Success data goes to DailyCheckInHelper.processRemoteConfig.
 * Error is only logged with its errorMessage when logs are enabled. Any other Result subtype is
 * ignored. Unlike OnCreateRemoteConfigErrorHandler, nothing is shown on the view.
 */
package com.dalsaLix.utils.helper.daily_checkin

import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.config.RemoteConfigData
import com.dalsaLix.storage.domain.utils.system.StorageGateway

internal object OnCreateRemoteConfigHandler : Function1<Result<RemoteConfigData>, Unit> {
    override fun invoke(result: Result<RemoteConfigData>) {
        if (result is Result.Success) {
            DailyCheckInHelper.processRemoteConfig(result.data)
        } else if (result is Result.Error) {
            val logger = DailyCheckInHelper.dailyCheckInLogger
            if (StorageGateway.isLogsEnabled) {
                logger.timber.e("${logger.tagPrefix} remote config error | error: ${result.error.errorMessage}")
            }
        }
    }
}
