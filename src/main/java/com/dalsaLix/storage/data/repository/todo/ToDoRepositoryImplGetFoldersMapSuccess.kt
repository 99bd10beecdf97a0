package com.dalsaLix.storage.data.repository.todo

import com.dalsaLix.storage.data.mapper.todo.mapToDomain
import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.network.model.response.todo.ToDoFolderResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable

class ToDoRepositoryImplGetFoldersMapSuccess(
    private val errorHandler: FirebaseFunctionsErrorHandler,
    private val repository: ToDoRepositoryImpl,
) : (ApiBaseResponse<*>) -> Result<Any> {
    override fun invoke(response: ApiBaseResponse<*>): Result<Any> {
        val globalJson = JsonHelper.globalJson
        val decoded = try {
            if (response.isSuccess)
                // An empty JSON array decodes to an empty list rather than null, so it gives a
                // successful result with no folders; only a JSON null goes to the error path.
                response.payload?.let { globalJson.decodeFromJsonElement(ListSerializer(ToDoFolderResponse.serializer()).nullable, it) }
            else null
        } catch (e: Exception) {
            // If any single element fails to decode, the exception is logged and the whole list is
            // dropped, so partial results are never returned.
            timberErr(e)
            null
        }
        return if (decoded != null)
            Result.success(decoded.map { folder ->
                folder.mapToDomain(repository.telegramGateway)
            })
        else Result.error(errorHandler.handleError(response))
    }
}
