/*
 * Returns Result.error holding the injected ErrorHandler's result for the given Throwable; no
 * success path exists.
 */
package com.dalsaLix.storage.data.repository.todo

import com.dalsaLix.storage.data.network.handlers.ErrorHandler
import com.dalsaLix.storage.domain.model.Result

class GetFolderThrowableMapper(
    private val errorHandler: ErrorHandler
) : (Throwable) -> Result<Any> {

    override fun invoke(throwable: Throwable): Result<Any> {
        return Result.error(errorHandler.handleError(throwable))
    }
}
