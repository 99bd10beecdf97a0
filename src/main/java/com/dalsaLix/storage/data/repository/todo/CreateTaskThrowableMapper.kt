/*
 * Maps a thrown Throwable to Result.error using the injected ErrorHandler; no input can make it
 * succeed.
 */
package com.dalsaLix.storage.data.repository.todo

import com.dalsaLix.storage.data.network.handlers.ErrorHandler
import com.dalsaLix.storage.domain.model.Result

class CreateTaskThrowableMapper(
    private val errorHandler: ErrorHandler
) : (Throwable) -> Result<Any> {

    override fun invoke(throwable: Throwable): Result<Any> {
        return Result.error(errorHandler.handleError(throwable))
    }
}
