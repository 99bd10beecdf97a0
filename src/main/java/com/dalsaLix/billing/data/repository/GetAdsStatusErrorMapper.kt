/*
 * Converts an exception thrown while fetching the ads status into a failed Result whose error
 * model comes entirely from the injected ErrorHandler.
 */
package com.dalsaLix.billing.data.repository

import com.dalsaLix.storage.data.network.handlers.ErrorHandler
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.ai.AiAdsStatus

class GetAdsStatusErrorMapper(
    private val errorHandler: ErrorHandler
) : (Throwable) -> Result<AiAdsStatus> {
    override fun invoke(error: Throwable): Result<AiAdsStatus> {
        val errorModel = errorHandler.handleError(error)
        return Result.error(errorModel)
    }
}
