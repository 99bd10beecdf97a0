/*
 * Converts a function-call response into a Result. A successful response whose payload decodes to
 * a JSON object produces success carrying that object. Otherwise the injected handler creates an
 * error from the same response. Instances implement a function type, so they can be passed
 * directly as the mapper.
 */
package com.dalsaLix.storage.data.repository.daily_checkin

import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

class WatchAdMapSuccess(
    private val errorHandler: FirebaseFunctionsErrorHandler
) : (ApiBaseResponse<*>) -> Result<Any> {

    override fun invoke(response: ApiBaseResponse<*>): Result<Any> {
        // Every failure becomes null: an unsuccessful response, a missing or JSON null payload, or
        // an exception during decoding, which is logged instead of propagated.
        val dto = try {
            if (response.isSuccess()) {
                val payload = response.payload
                if (payload != null) {
                    JsonHelper.globalJson.decodeFromJsonElement<JsonObject?>(payload)
                } else null
            } else null
        } catch (e: Exception) {
            timberErr(e); null
        }
        return if (dto != null) {
            Result.success(dto)
        } else {
            Result.error(errorHandler.handleError(response))
        }
    }
}
