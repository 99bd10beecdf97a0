/*
 * Maps a server response wrapper to a result that holds its JSON object payload, or to an error
 * built from the whole response when no usable payload is present.
 */
package com.dalsaLix.storage.data.repository.daily_checkin

import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonObject

class WatchAdSimpleResponseMapper(
    private val errorHandler: FirebaseFunctionsErrorHandler
): (ApiBaseResponse<JsonObject>) -> Result<JsonObject> {
    override fun invoke(response: ApiBaseResponse<JsonObject>): Result<JsonObject> {
        val json = JsonHelper.globalJson
        // Any failure while decoding is logged and treated like a missing payload, so it goes to
        // the error branch instead of escaping the mapper.
        val responseDTO = try {
            if (response.isSuccess) {
                response.payload?.let { json.decodeFromJsonElement(JsonObject.serializer().nullable, it) }
            } else {
                null
            }
        } catch (e: Exception) {
            timberErr(e)
            null
        }

        // A response flagged as successful but with a null payload also ends here as an error.
        return if (responseDTO != null) {
            Result.success(responseDTO)
        } else {
            Result.error(errorHandler.handleError(response))
        }
    }
}
