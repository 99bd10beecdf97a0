/*
 * Wraps any exception from the balance request in a failed Result, using the error model the
 * injected ErrorHandler returns.
 */
package com.dalsaLix.billing.data.repository

import com.dalsaLix.storage.data.network.handlers.ErrorHandler
import com.dalsaLix.storage.domain.model.Result

class GetBalanceErrorMapper(
    private val errorHandler: ErrorHandler
) : (Throwable) -> Result<Float?> {
    override fun invoke(error: Throwable): Result<Float?> {
        val errorModel = errorHandler.handleError(error)
        return Result.error(errorModel)
    }
}
