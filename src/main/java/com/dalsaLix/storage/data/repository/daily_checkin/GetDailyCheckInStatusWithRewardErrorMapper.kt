/*
 * Maps any Throwable to Result.error holding the ErrorHandler's result for it, so thrown failures
 * reach callers as values instead of exceptions.
 */
package com.dalsaLix.storage.data.repository.daily_checkin

import com.dalsaLix.storage.data.network.handlers.ErrorHandler
import com.dalsaLix.storage.domain.model.Result

class GetDailyCheckInStatusWithRewardErrorMapper(
    private val errorHandler: ErrorHandler
) : (Throwable) -> Result<Any> {
    override fun invoke(throwable: Throwable): Result<Any> =
        Result.error(errorHandler.handleError(throwable))
}
