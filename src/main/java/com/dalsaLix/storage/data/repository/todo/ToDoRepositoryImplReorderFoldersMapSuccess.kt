/*
 * Maps an ApiBaseResponse to Result<Unit>. The payload is decoded with the nullable Unit
 * serializer only when isSuccess() is true. A non-null value gives Result.success. A null value,
 * whether from the flag, a missing payload, a JSON null or a caught decoding exception, gives
 * Result.error built by FirebaseFunctionsErrorHandler from the response.
 */
package com.dalsaLix.storage.data.repository.todo

import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

class ToDoRepositoryImplReorderFoldersMapSuccess(
    private val errorHandler: FirebaseFunctionsErrorHandler,
) : (ApiBaseResponse<*>) -> Result<Unit> {
    override fun invoke(response: ApiBaseResponse<*>): Result<Unit> =
        JsonHelper.globalJson
            .let { globalJson ->
                try {
                    if (response.isSuccess()) {
                        // An absent payload skips decoding entirely and yields null. A success
                        // response without a body is therefore reported as an error.
                        response.payload?.let { json ->
                            globalJson.decodeFromJsonElement(Unit.serializer().nullable, json)
                        }
                    } else {
                        null
                    }
                } catch (err: Exception) {
                    // The exception is logged and swallowed. Only the response, not this
                    // exception, reaches handleError below.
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
