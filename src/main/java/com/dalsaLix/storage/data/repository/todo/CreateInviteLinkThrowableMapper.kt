/*
 * Turns a Throwable into Result.error through the injected ErrorHandler; it has no success path
 * and does no logging.
 */
package com.dalsaLix.storage.data.repository.todo

import com.dalsaLix.storage.data.network.handlers.ErrorHandler
import com.dalsaLix.storage.domain.model.Result

class CreateInviteLinkThrowableMapper(
    private val errorHandler: ErrorHandler
) : (Throwable) -> Result<Any> {

    override fun invoke(throwable: Throwable): Result<Any> {
        return Result.error(errorHandler.handleError(throwable))
    }
}
