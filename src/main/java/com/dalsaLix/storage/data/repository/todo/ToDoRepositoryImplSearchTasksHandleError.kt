package com.dalsaLix.storage.data.repository.todo

import com.dalsaLix.storage.data.network.handlers.ErrorHandler
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.todo.ToDoTasks

/**
 * Converts a Throwable from searchTasks into Result.error carrying the handler's mapped error.
 */
class ToDoRepositoryImplSearchTasksHandleError(private val errorHandler: ErrorHandler) :
    (Throwable) -> Result<ToDoTasks> {
    override fun invoke(it: Throwable): Result<ToDoTasks> =
        errorHandler.handleError(it).let {
            Result.error(it)
        }
}
