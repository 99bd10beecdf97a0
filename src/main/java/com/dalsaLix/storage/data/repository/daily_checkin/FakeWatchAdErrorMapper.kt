/*
 * Wraps whatever ErrorHandler.handleError returns for the given Throwable in Result.error; every
 * input takes this one path and none becomes success.
 */
package com.dalsaLix.storage.data.repository.daily_checkin

import com.dalsaLix.storage.data.network.handlers.ErrorHandler
import com.dalsaLix.storage.domain.model.Result

class FakeWatchAdErrorMapper(
    private val errorHandler: ErrorHandler
) : (Throwable) -> Result<Any> {
    override fun invoke(throwable: Throwable): Result<Any> =
        Result.error(errorHandler.handleError(throwable))
}
