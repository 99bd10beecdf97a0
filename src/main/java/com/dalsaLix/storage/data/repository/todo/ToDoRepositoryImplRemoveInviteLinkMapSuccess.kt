/*
 * Decides between success and failure for an ApiBaseResponse whose payload is expected to decode
 * to Unit. Decoding happens only when isSuccess() holds. Any exception from decodeFromJsonElement
 * is logged and treated as a null value. A null value at the end selects
 * FirebaseFunctionsErrorHandler, which receives the original response and supplies the error for
 * Result.error.
 */
package com.dalsaLix.storage.data.repository.todo

import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

class ToDoRepositoryImplRemoveInviteLinkMapSuccess(
    private val errorHandler: FirebaseFunctionsErrorHandler,
) : (ApiBaseResponse<*>) -> Result<Unit> {
    override fun invoke(response: ApiBaseResponse<*>): Result<Unit> =
        JsonHelper.globalJson
            .let { globalJson ->
                try {
                    if (response.isSuccess()) {
                        // The nullable serializer turns a JSON null payload into null rather than
                        // throwing. That null then takes the error path, just like a missing
                        // payload.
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
                // This branch is reached only with a non-null decoded Unit, so the success carries
                // no data beyond the fact of success.
                Result.success(it)
            } ?: errorHandler.handleError(response).let {
            Result.error(it)
        }
}
