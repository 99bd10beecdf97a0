package com.dalsaLix.storage.data.repository.todo

import com.dalsaLix.storage.data.mapper.todo.mapToDomain
import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.network.model.response.todo.GetToDoTasksResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.todo.ToDoTasks
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import kotlinx.serialization.builtins.nullable

/**
 * Result is written fully qualified because it is not imported here. The bare name would otherwise
 * refer to Kotlin's standard kotlin.Result.
 */
class ToDoRepositoryImplSearchTasksMapSuccess(
    private val errorHandler: FirebaseFunctionsErrorHandler,
    private val repository: ToDoRepositoryImpl,
) : (ApiBaseResponse<*>) -> com.dalsaLix.storage.domain.model.Result<ToDoTasks> {
    override fun invoke(response: ApiBaseResponse<*>): com.dalsaLix.storage.domain.model.Result<ToDoTasks> =
        JsonHelper.globalJson
            .let { globalJson ->
                try {
                    if (response.isSuccess()) {
                        // A payload that does not fit GetToDoTasksResponse throws inside this try.
                        // It is logged and handled as null.
                        response.payload?.let { json ->
                            globalJson.decodeFromJsonElement(GetToDoTasksResponse.serializer().nullable, json)
                        }
                    } else {
                        null
                    }
                } catch (err: Exception) {
                    err.timberErr()
                    null
                }
            }.takeIf { it != null }
            ?.let {
                com.dalsaLix.storage.domain.model.Result.success(it.mapToDomain(repository.telegramGateway))
            } ?: errorHandler.handleError(response).let {
            com.dalsaLix.storage.domain.model.Result.error(it)
        }
}
