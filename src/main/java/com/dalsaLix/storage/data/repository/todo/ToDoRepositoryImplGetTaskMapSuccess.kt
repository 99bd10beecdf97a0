package com.dalsaLix.storage.data.repository.todo

import com.dalsaLix.storage.data.mapper.todo.mapToDomain
import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.network.model.response.todo.ToDoTaskResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import kotlinx.serialization.builtins.nullable

class ToDoRepositoryImplGetTaskMapSuccess(
    private val errorHandler: FirebaseFunctionsErrorHandler,
    private val repository: ToDoRepositoryImpl,
) : (ApiBaseResponse<*>) -> Result<Any> {
    override fun invoke(response: ApiBaseResponse<*>): Result<Any> {
        val globalJson = JsonHelper.globalJson
        val decoded = try {
            if (response.isSuccess)
                response.payload?.let { globalJson.decodeFromJsonElement(ToDoTaskResponse.serializer().nullable, it) }
            else null
        } catch (e: Exception) {
            // The exception is only logged; errorHandler sees the response, not this exception.
            timberErr(e)
            null
        }
        return if (decoded != null)
            Result.success(decoded.mapToDomain(repository.telegramGateway))
        else Result.error(errorHandler.handleError(response))
    }
}
