/*
 * Maps a raw API response for regenerating an answer to Result<String>. It decodes the payload as
 * AiChatAnswerIdResponse and keeps only its answerId. An unsuccessful response, a missing or null
 * payload, or a decoding failure yields an error that the Firebase Functions handler builds from
 * the response.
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

class AiChatRepositoryImplReGenerateAnswerMapSuccess(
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
            // The exception is logged and replaced by null, so the caller gets the handler's error
            // rather than this exception.
            timberErr(e)
            null
        }

        return if (data == null) {
            Result.error(errorHandler.handleError(response))
        } else {
            // Only answerId from the decoded payload is returned to the caller.
            Result.success(data.answerId)
        }
    }

    private fun JsonElement.parseResponse() =
        JsonHelper.globalJson.decodeFromJsonElement(
            deserializer = AiChatAnswerIdResponse.serializer().nullable,
            element = this
        )
}
