/*
 * Converts an ApiBaseResponse into a Result<Unit>. The response must report success and carry a
 * payload that decodes with the nullable Unit serializer; only then is the result Result.success.
 * Every other outcome goes to FirebaseFunctionsErrorHandler, and its answer is wrapped in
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

class ToDoRepositoryImplRedeemInviteMapSuccess(private val errorHandler: FirebaseFunctionsErrorHandler) :
    (ApiBaseResponse<*>) -> Result<Unit> {
    override fun invoke(response: ApiBaseResponse<*>): Result<Unit> =
        JsonHelper.globalJson
            .let { globalJson ->
                try {
                    if (response.isSuccess()) {
                        // If the payload is missing or is JSON null, this produces null. A
                        // response that reports success but has no body therefore still ends on
                        // the error path.
                        response.payload?.let { json ->
                            globalJson.decodeFromJsonElement(Unit.serializer().nullable, json)
                        }
                    } else {
                        null
                    }
                } catch (err: Exception) {
                    // A payload that fails to decode is only logged here. The error result below
                    // is built from the response, not from this exception.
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
