/*
 * Maps an ApiBaseResponse to a Result: a successful response whose payload decodes to a JSON
 * object yields Result.success with that object, and anything else goes to the
 * FirebaseFunctionsErrorHandler.
 */
package com.dalsaLix.storage.data.repository.daily_checkin

import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonObject

class ClaimSpecialRewardResponseMapper(
    private val errorHandler: FirebaseFunctionsErrorHandler
) : (ApiBaseResponse<*>) -> Result<Any> {
    override fun invoke(response: ApiBaseResponse<*>): Result<Any> {
        val globalJson = JsonHelper.globalJson
        // Decode exceptions are logged through timberErr and turned into null; a failed response,
        // a missing payload or a JSON-null payload also give null, and each null ends in
        // Result.error built from the response.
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
