/*
 * Turns an ApiBaseResponse into a Result: a successful response whose payload decodes to a JSON
 * object becomes Result.success, and anything else is sent to the FirebaseFunctionsErrorHandler
 * for Result.error.
 */
package com.dalsaLix.storage.data.repository.daily_checkin

import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonObject

class ResetCooldownResponseMapper(
    private val errorHandler: FirebaseFunctionsErrorHandler
) : (ApiBaseResponse<*>) -> Result<Any> {
    override fun invoke(response: ApiBaseResponse<*>): Result<Any> {
        val globalJson = JsonHelper.globalJson
        // A decode exception is logged and becomes null, joining a failed response, a missing
        // payload and a JSON-null payload on the path that builds Result.error from the response.
        val data = try {
            if (response.isSuccess()) {
                response.payload?.let {
                    globalJson.decodeFromJsonElement(JsonObject.serializer().nullable, it)
                }
            } else {
                null
            }
        } catch (e: Exception) {
            e.timberErr()
            null
        }
        return data?.let { Result.success(it) }
            ?: Result.error(errorHandler.handleError(response))
    }
}
