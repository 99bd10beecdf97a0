/*
 * Turns any throwable from the realtime translation stream into an error Result built from
 * ErrorHandler.handleError.
 */
package com.dalsaLix.storage.data.repository.translate

import com.dalsaLix.storage.data.network.handlers.ErrorHandler
import com.dalsaLix.storage.domain.model.Result

internal class TranslateRealtimeErrorMapper<T>(
    private val errorHandler: ErrorHandler,
) : (Throwable) -> Result<T> {
    override fun invoke(it: Throwable): Result<T> =
        Result.error(errorHandler.handleError(it))
}
