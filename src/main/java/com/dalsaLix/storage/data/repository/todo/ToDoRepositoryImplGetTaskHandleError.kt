/*
 * Wraps a Throwable raised while loading a single task into Result.error, using the ErrorHandler
 * to build the error value.
 */
package com.dalsaLix.storage.data.repository.todo

import com.dalsaLix.storage.data.network.handlers.ErrorHandler
import com.dalsaLix.storage.domain.model.Result

class ToDoRepositoryImplGetTaskHandleError(
    private val errorHandler: ErrorHandler
) : (Throwable) -> Result<Any> {
    override fun invoke(it: Throwable): Result<Any> = Result.error(errorHandler.handleError(it))
}
