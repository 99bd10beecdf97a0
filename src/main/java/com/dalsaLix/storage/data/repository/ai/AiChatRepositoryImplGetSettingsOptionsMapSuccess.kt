/*
 * Maps a raw API response for settings options to Result<Map<*, *>>. The payload is decoded as
 * AiChatSettingsOptionsResponse, and mapToDomain turns it into the returned map. An unsuccessful
 * response, a missing or null payload, or a decoding failure yields an error built from the
 * response by the Firebase Functions handler.
 */
package com.dalsaLix.storage.data.repository.ai

import com.dalsaLix.storage.data.mapper.ai.chat.mapToDomain
import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.response.ai.chat.AiChatSettingsOptionsResponse
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonElement

class AiChatRepositoryImplGetSettingsOptionsMapSuccess(
    private val errorHandler: FirebaseFunctionsErrorHandler
) : (ApiBaseResponse<*>) -> Result<Map<*, *>> {

    override fun invoke(response: ApiBaseResponse<*>): Result<Map<*, *>> {
        val data = try {
            if (response.isSuccess) {
                response.payload?.parseResponse()
            } else {
                null
            }
        } catch (e: Exception) {
            // The exception is logged and then dropped, so the error branch reports the response
            // instead.
            timberErr(e)
            null
        }

        return if (data == null) {
            Result.error(errorHandler.handleError(response))
        } else {
            // mapToDomain runs outside the try, so exceptions it raises propagate to the caller
            // uncaught.
            Result.success(data.mapToDomain())
        }
    }

    private fun JsonElement.parseResponse() =
        JsonHelper.globalJson.decodeFromJsonElement(
            deserializer = AiChatSettingsOptionsResponse.serializer().nullable,
            element = this
        )

}
