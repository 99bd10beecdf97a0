/*
 * Turns a backend response for a folder's tasks into a domain Result. When the response reports
 * success, its payload is decoded as GetToDoTasksResponse and mapped with the repository's
 * telegramGateway. A failed status, an absent payload or a decoding failure instead yields an
 * error built from the whole response.
 */
package com.dalsaLix.storage.data.repository.todo

import com.dalsaLix.storage.data.mapper.todo.mapToDomain
import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.network.model.response.todo.GetToDoTasksResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import kotlinx.serialization.builtins.nullable

class ToDoRepositoryImplGetFolderTasksMapSuccess(
    private val errorHandler: FirebaseFunctionsErrorHandler,
    private val repository: ToDoRepositoryImpl,
) : (ApiBaseResponse<*>) -> Result<Any> {
    override fun invoke(response: ApiBaseResponse<*>): Result<Any> {
        val globalJson = JsonHelper.globalJson
        val decoded = try {
            if (response.isSuccess)
                // The serializer is nullable, so a JSON null payload decodes to null and then
                // takes the error path, just like a missing payload.
                response.payload?.let { globalJson.decodeFromJsonElement(GetToDoTasksResponse.serializer().nullable, it) }
            else null
        } catch (e: Exception) {
            // A decoding exception is logged and swallowed here; the error value is then built
            // from the response, not from the exception.
            timberErr(e)
            null
        }
        return if (decoded != null)
            Result.success(decoded.mapToDomain(repository.telegramGateway))
        else Result.error(errorHandler.handleError(response))
    }
}
