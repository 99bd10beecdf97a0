/*
 * Turns an exception thrown while loading credit purchase options into a failed Result of the
 * option list, with the error model chosen by the injected ErrorHandler.
 */
package com.dalsaLix.billing.data.repository

import com.dalsaLix.storage.data.network.handlers.ErrorHandler
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.billing.domain.model.ai.AiCreditsPurchaseOption

class GetPurchaseOptionsErrorMapper(
    private val errorHandler: ErrorHandler
) : (Throwable) -> Result<List<AiCreditsPurchaseOption>> {
    override fun invoke(error: Throwable): Result<List<AiCreditsPurchaseOption>> {
        val errorModel = errorHandler.handleError(error)
        return Result.error(errorModel)
    }
}
