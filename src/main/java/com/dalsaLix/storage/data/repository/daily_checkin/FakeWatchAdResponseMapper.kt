/*
 * Converts an ApiBaseResponse into a Result by decoding a successful response's payload as a JSON
 * object for Result.success, and hands any other outcome to the FirebaseFunctionsErrorHandler for
 * Result.error.
 */
package com.dalsaLix.storage.data.repository.daily_checkin

import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonObject

class FakeWatchAdResponseMapper(
    private val errorHandler: FirebaseFunctionsErrorHandler
) : (ApiBaseResponse<*>) -> Result<Any> {
    override fun invoke(response: ApiBaseResponse<*>): Result<Any> {
        val globalJson = JsonHelper.globalJson
        // A decoding exception is logged and swallowed as null, so a malformed payload follows the
        // same error path as a non-success response, a missing payload or a payload that is JSON
        // null.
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
