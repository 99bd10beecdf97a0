/*
 * Converts a Throwable into Result.error by passing it to the injected ErrorHandler; it never
 * returns a success.
 */
package com.dalsaLix.storage.data.repository.todo

import com.dalsaLix.storage.data.network.handlers.ErrorHandler
import com.dalsaLix.storage.domain.model.Result

class GetFolderTasksThrowableMapper(
    private val errorHandler: ErrorHandler
) : (Throwable) -> Result<Any> {

    override fun invoke(throwable: Throwable): Result<Any> {
        return Result.error(errorHandler.handleError(throwable))
    }
}
