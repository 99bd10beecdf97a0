/*
 * Wraps any Throwable from loading history options into a failed Result, with the injected
 * ErrorHandler producing the error value.
 */
package com.dalsaLix.storage.data.repository.ai

import com.dalsaLix.storage.data.network.handlers.ErrorHandler
import com.dalsaLix.storage.domain.model.Result

class AiChatRepositoryImplGetHistoryOptionsHandleError(
    private val errorHandler: ErrorHandler
) : (Throwable) -> Result<Nothing> {

    override fun invoke(error: Throwable): Result<Nothing> =
        Result.error(errorHandler.handleError(error))

}
