/*
 * Wraps the value that ErrorHandler.handleError returns for a Throwable in Result.error. This
 * gives a failed Result<Unit> instead of a propagated exception.
 */
package com.dalsaLix.storage.data.repository.todo

import com.dalsaLix.storage.data.network.handlers.ErrorHandler
import com.dalsaLix.storage.domain.model.Result

class ToDoRepositoryImplRemoveInviteLinkHandleError(private val errorHandler: ErrorHandler) :
    (Throwable) -> Result<Unit> {
    override fun invoke(it: Throwable): Result<Unit> =
        errorHandler.handleError(it).let {
            Result.error(it)
        }
}
