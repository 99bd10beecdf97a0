/*
 * Converts an exception from submitting an ad view into a failed Unit Result, using the injected
 * ErrorHandler for the error model.
 */
package com.dalsaLix.billing.data.repository

import com.dalsaLix.storage.data.network.handlers.ErrorHandler
import com.dalsaLix.storage.domain.model.Result

class SubmitAdViewedErrorMapper(
    private val errorHandler: ErrorHandler
) : (Throwable) -> Result<Unit> {
    override fun invoke(error: Throwable): Result<Unit> {
        val errorModel = errorHandler.handleError(error)
        return Result.error(errorModel)
    }
}
