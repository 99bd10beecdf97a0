/*
 * Wraps an exception from sending a purchase in a failed Unit Result, whose error model comes from
 * the injected ErrorHandler.
 */
package com.dalsaLix.billing.data.repository

import com.dalsaLix.storage.data.network.handlers.ErrorHandler
import com.dalsaLix.storage.domain.model.Result

class SendPurchaseErrorMapper(
    private val errorHandler: ErrorHandler
) : (Throwable) -> Result<Unit> {
    override fun invoke(error: Throwable): Result<Unit> {
        val errorModel = errorHandler.handleError(error)
        return Result.error(errorModel)
    }
}
