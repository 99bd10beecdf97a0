/*
 * Wraps any Throwable from requesting an answer into a failed Result, with the injected
 * ErrorHandler producing the error value.
 */
package com.dalsaLix.storage.data.repository.ai

import com.dalsaLix.storage.data.network.handlers.ErrorHandler
import com.dalsaLix.storage.domain.model.Result

class AiChatRepositoryImplGetAnswerHandleError(
    private val errorHandler: ErrorHandler
) : (Throwable) -> Result<Nothing> {

    override fun invoke(error: Throwable): Result<Nothing> =
        Result.error(errorHandler.handleError(error))

}
