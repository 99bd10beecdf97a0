/*
 * Maps an ApiBaseResponse to a Result<Unit>. The payload is decoded with the shared
 * JsonHelper.globalJson, using the nullable Unit serializer. A decoded non-null value becomes
 * Result.success. A failed flag, an absent payload, a JSON null or a decoding exception all give
 * null, and FirebaseFunctionsErrorHandler.handleError(response) then supplies the Result.error.
 */
package com.dalsaLix.storage.data.repository.todo

import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

class ToDoRepositoryImplRemoveFolderMapSuccess(
    private val errorHandler: FirebaseFunctionsErrorHandler,
) : (ApiBaseResponse<*>) -> Result<Unit> {
    override fun invoke(response: ApiBaseResponse<*>): Result<Unit> =
        JsonHelper.globalJson
            .let { globalJson ->
                try {
                    // When isSuccess() is false, the payload is never read. The null from the else
                    // branch sends control straight to the error handler.
                    if (response.isSuccess()) {
                        response.payload?.let { json ->
                            globalJson.decodeFromJsonElement(Unit.serializer().nullable, json)
                        }
                    } else {
                        null
                    }
                } catch (err: Exception) {
                    // The catch covers only the decoding step. An exception thrown by handleError
                    // further down is not caught in this method.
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
