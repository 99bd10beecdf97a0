/*
 * Turns an ApiBaseResponse into Result<Unit>. It decodes the payload with the nullable Unit
 * serializer when the response reports success. A decoded value becomes Result.success. If the
 * value is null for any reason, FirebaseFunctionsErrorHandler.handleError(response) is consulted
 * and its result is wrapped in Result.error. Decoding exceptions are logged and count as null.
 */
package com.dalsaLix.storage.data.repository.todo

import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

class ToDoRepositoryImplReorderTasksMapSuccess(
    private val errorHandler: FirebaseFunctionsErrorHandler,
) : (ApiBaseResponse<*>) -> Result<Unit> {
    override fun invoke(response: ApiBaseResponse<*>): Result<Unit> =
        JsonHelper.globalJson
            .let { globalJson ->
                try {
                    if (response.isSuccess()) {
                        // A JSON null payload decodes to null, and a missing payload is never
                        // decoded. Both cases lead to the error branch.
                        response.payload?.let { json ->
                            globalJson.decodeFromJsonElement(Unit.serializer().nullable, json)
                        }
                    } else {
                        null
                    }
                } catch (err: Exception) {
                    // Only the decoding is inside this try. An exception from handleError or
                    // Result.error propagates to the caller.
                    err.timberErr()
                    null
                }
            }.takeIf { it != null }
            ?.let {
                Result.success(it)
            } ?: errorHandler.handleError(response).let {
            Result.error(it)
        }
}
