package com.dalsaLix.storage.data.repository.todo

import com.dalsaLix.storage.data.mapper.todo.mapToDomain
import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.network.model.response.todo.ToDoTaskResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import kotlinx.serialization.builtins.nullable

class CreateTaskResponseMapper(
    private val errorHandler: FirebaseFunctionsErrorHandler,
    private val repository: ToDoRepositoryImpl
) : (ApiBaseResponse<*>) -> Result<Any> {

    override fun invoke(response: ApiBaseResponse<*>): Result<Any> {
        val decoded = try {
            if (response.isSuccess) {
                response.payload?.let {
                    JsonHelper.globalJson.decodeFromJsonElement(
                        ToDoTaskResponse.serializer().nullable,
                        it
                    )
                }
            } else {
                null
            }
        } catch (e: Exception) {
            // Logged here because the exception itself is dropped; the error handler only sees the
            // response.
            e.timberErr()
            null
        }

        return if (decoded != null) {
            // telegramGateway is read from the repository on each invocation, not captured when
            // the mapper is built.
            Result.success(decoded.mapToDomain(repository.telegramGateway))
        } else {
            Result.error(errorHandler.handleError(response))
        }
    }
}
