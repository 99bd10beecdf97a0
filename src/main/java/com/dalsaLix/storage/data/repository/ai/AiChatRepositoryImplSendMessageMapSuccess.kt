/*
 * Maps a raw API response for sending a message to Result<String>. It decodes the payload as
 * AiChatAnswerIdResponse and returns its answerId. An unsuccessful response, a missing or null
 * payload, or a decoding failure becomes an error built from the response by the Firebase
 * Functions handler.
 */
package com.dalsaLix.storage.data.repository.ai

import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.response.ai.chat.AiChatAnswerIdResponse
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonElement

class AiChatRepositoryImplSendMessageMapSuccess(
    private val errorHandler: FirebaseFunctionsErrorHandler
) : (ApiBaseResponse<*>) -> Result<String> {

    override fun invoke(response: ApiBaseResponse<*>): Result<String> {
        val data = try {
            if (response.isSuccess) {
                response.payload?.parseResponse()
            } else {
                null
            }
        } catch (e: Exception) {
            // The exception is logged and then dropped, so a malformed payload is reported the
            // same way as an unsuccessful response.
            timberErr(e)
            null
        }

        return if (data == null) {
            Result.error(errorHandler.handleError(response))
        } else {
            // Only answerId reaches the caller.
            Result.success(data.answerId)
        }
    }

    private fun JsonElement.parseResponse() =
        JsonHelper.globalJson.decodeFromJsonElement(
            deserializer = AiChatAnswerIdResponse.serializer().nullable,
            element = this
        )
}
