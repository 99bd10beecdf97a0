/*
 * Wraps a thrown error as a failed Result, letting the injected handler build the error value;
 * instances act as plain functions.
 */
package com.dalsaLix.storage.data.repository.daily_checkin

import com.dalsaLix.storage.data.network.handlers.ErrorHandler
import com.dalsaLix.storage.domain.model.Result

class WatchAdHandleError(
    private val errorHandler: ErrorHandler
) : (Throwable) -> Result<Any> {

    override fun invoke(t: Throwable): Result<Any> {
        return Result.error(errorHandler.handleError(t))
    }
}
