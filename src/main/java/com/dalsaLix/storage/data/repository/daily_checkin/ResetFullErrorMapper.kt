/*
 * Every Throwable it receives becomes Result.error containing ErrorHandler.handleError's result,
 * so this mapper never reports success.
 */
package com.dalsaLix.storage.data.repository.daily_checkin

import com.dalsaLix.storage.data.network.handlers.ErrorHandler
import com.dalsaLix.storage.domain.model.Result

class ResetFullErrorMapper(
    private val errorHandler: ErrorHandler
) : (Throwable) -> Result<Any> {
    override fun invoke(throwable: Throwable): Result<Any> =
        Result.error(errorHandler.handleError(throwable))
}
