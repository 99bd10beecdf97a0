/*
 * Turns every Throwable into Result.error carrying what ErrorHandler.handleError produces for it,
 * with no success case at all.
 */
package com.dalsaLix.storage.data.repository.daily_checkin

import com.dalsaLix.storage.data.network.handlers.ErrorHandler
import com.dalsaLix.storage.domain.model.Result

class IncrementCounterErrorMapper(
    private val errorHandler: ErrorHandler
) : (Throwable) -> Result<Any> {
    override fun invoke(throwable: Throwable): Result<Any> =
        Result.error(errorHandler.handleError(throwable))
}
