/*
 * Checks the server reply to a rewarded ad submission and reduces it to a bare success or to an
 * error built from the whole response.
 */
package com.dalsaLix.storage.data.repository.games

import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonObject

class SubmitRewardedAdsResponseMapper(
    private val errorHandler: FirebaseFunctionsErrorHandler
) : (ApiBaseResponse<JsonObject>) -> Result<Unit> {
    override fun invoke(response: ApiBaseResponse<JsonObject>): Result<Unit> {
        val json = JsonHelper.globalJson
        // Decoding failures are logged and counted as no payload, so they fall through to the
        // error branch.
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

        // The decoded payload is discarded and only its presence decides success, so a success
        // flag with a null payload still yields an error.
        return if (responseDTO != null) {
            Result.success(Unit)
        } else {
            Result.error(errorHandler.handleError(response))
        }
    }
}
