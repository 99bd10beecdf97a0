/*
 * Converts an exception raised while loading the economy data into a failed Result, taking the
 * error model from the injected ErrorHandler.
 */
package com.dalsaLix.billing.data.repository

import com.dalsaLix.storage.data.network.handlers.ErrorHandler
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.ai.AiEconomyData

class GetEconomyErrorMapper(
    private val errorHandler: ErrorHandler
) : (Throwable) -> Result<AiEconomyData> {
    override fun invoke(error: Throwable): Result<AiEconomyData> {
        val errorModel = errorHandler.handleError(error)
        return Result.error(errorModel)
    }
}
