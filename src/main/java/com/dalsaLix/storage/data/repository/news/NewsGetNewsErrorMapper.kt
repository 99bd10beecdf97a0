/*
 * Converts a Throwable into a failed Result of a list, with the error built by the injected
 * ErrorHandler.
 */
package com.dalsaLix.storage.data.repository.news

import com.dalsaLix.storage.data.network.handlers.ErrorHandler
import com.dalsaLix.storage.domain.model.Result

class NewsGetNewsErrorMapper(private val errorHandler: ErrorHandler) :
    Function1<Throwable, Result<List<*>>> {
    override fun invoke(p1: Throwable): Result<List<*>> {
        return Result.error(errorHandler.handleError(p1))
    }
}
