/*
 * Builds a Result<Unit> from an ApiBaseResponse in two stages. First, a guarded decode yields Unit
 * or null. Second, that value is either wrapped in Result.success or replaced by an error from
 * FirebaseFunctionsErrorHandler. Null arises from a false success flag, a missing or null payload,
 * or a logged decoding exception. All four cases lead to the same handleError(response) call.
 */
package com.dalsaLix.storage.data.repository.todo

import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

class ToDoRepositoryImplRemoveTasksMapSuccess(
    private val errorHandler: FirebaseFunctionsErrorHandler,
) : (ApiBaseResponse<*>) -> Result<Unit> {
    override fun invoke(response: ApiBaseResponse<*>): Result<Unit> =
        JsonHelper.globalJson
            .let { globalJson ->
                try {
                    if (response.isSuccess()) {
                        // With the nullable serializer, a JSON null payload decodes to null
                        // without an exception being thrown.
                        response.payload?.let { json ->
                            globalJson.decodeFromJsonElement(Unit.serializer().nullable, json)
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
                Result.success(it)
            } ?: errorHandler.handleError(response).let {
            // The handler is always given the whole response. It therefore gets the same input
            // whether the flag was false or the payload could not be decoded.
            Result.error(it)
        }
}
