/*
 * Turns an exception thrown while fetching alternative payment data for credits into a failed
 * Result, with the error model built by the injected ErrorHandler.
 */
package com.dalsaLix.billing.data.repository

import com.dalsaLix.storage.data.network.handlers.ErrorHandler
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.ai.AiCreditsAltPaymentData

class GetAltPaymentDataErrorMapper(
    private val errorHandler: ErrorHandler
) : (Throwable) -> Result<AiCreditsAltPaymentData> {
    override fun invoke(error: Throwable): Result<AiCreditsAltPaymentData> {
        val errorModel = errorHandler.handleError(error)
        return Result.error(errorModel)
    }
}
