package com.dalsaLix.storage.data.repository.todo

import com.dalsaLix.storage.data.network.handlers.ErrorHandler
import com.dalsaLix.storage.domain.model.Result

/**
 * Any thrown failure becomes an error Result through the handler; never success.
 */
class CreateFolderThrowableMapper(
    private val errorHandler: ErrorHandler
) : (Throwable) -> Result<Any> {

    override fun invoke(throwable: Throwable): Result<Any> {
        return Result.error(errorHandler.handleError(throwable))
    }
}
