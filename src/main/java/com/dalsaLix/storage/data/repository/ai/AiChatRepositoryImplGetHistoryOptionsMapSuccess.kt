/*
 * Maps a raw API response for history options to a Result holding a list. The payload is decoded
 * as a JSON array of AiChatSettingsHistoryOptionResponse, and each element is converted with
 * mapToDomain. An unsuccessful response, a missing or null payload, or a decoding failure becomes
 * an error built by the Firebase Functions handler.
 */
package com.dalsaLix.storage.data.repository.ai

import com.dalsaLix.storage.data.mapper.ai.chat.mapToDomain
import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.response.ai.chat.AiChatSettingsHistoryOptionResponse
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonElement

class AiChatRepositoryImplGetHistoryOptionsMapSuccess(
    private val errorHandler: FirebaseFunctionsErrorHandler
) : (ApiBaseResponse<*>) -> Result<List<Any>> {

    override fun invoke(response: ApiBaseResponse<*>): Result<List<Any>> {
        val data = try {
            if (response.isSuccess) {
                response.payload?.parseResponse()
            } else {
                null
            }
        } catch (e: Exception) {
            // The exception is logged and then dropped; the returned error comes from the response
            // alone.
            timberErr(e)
            null
        }

        return if (data == null) {
            Result.error(errorHandler.handleError(response))
        } else {
            // An empty JSON array decodes to an empty non-null list, so it returns success with
            // zero options rather than an error.
            Result.success(data.map { option -> option.mapToDomain() })
        }
    }

    /**
     * Only the list itself is nullable: every element must decode, and one bad element fails the
     * whole payload.
     */
    private fun JsonElement.parseResponse() =
        JsonHelper.globalJson.decodeFromJsonElement(
            deserializer = ListSerializer(AiChatSettingsHistoryOptionResponse.serializer()).nullable,
            element = this
        )

}
