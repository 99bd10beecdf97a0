/*
 * Maps a raw API response for fetching an answer to Result<AiChatAnswer>. The payload is decoded
 * as AiChatGetAnswerResponse and passed through mapToDomain. Each of these cases yields an error
 * from the Firebase Functions handler, built from the response: an unsuccessful response, a
 * missing payload, a null payload or a decoding failure.
 */
package com.dalsaLix.storage.data.repository.ai

import com.dalsaLix.storage.data.mapper.ai.chat.mapToDomain
import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.response.ai.chat.AiChatGetAnswerResponse
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.ai.chat.AiChatAnswer
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonElement

class AiChatRepositoryImplGetAnswerMapSuccess(
    private val errorHandler: FirebaseFunctionsErrorHandler
) : (ApiBaseResponse<*>) -> Result<AiChatAnswer> {

    override fun invoke(response: ApiBaseResponse<*>): Result<AiChatAnswer> {
        val data = try {
            if (response.isSuccess) {
                response.payload?.parseResponse()
            } else {
                null
            }
        } catch (e: Exception) {
            // The failure is logged and then becomes null, so a malformed payload is reported
            // through handleError(response) like any other failure.
            timberErr(e)
            null
        }

        return if (data == null) {
            Result.error(errorHandler.handleError(response))
        } else {
            // mapToDomain runs outside the try, so an exception it throws is not caught or logged
            // here.
            Result.success(data.mapToDomain())
        }
    }

    private fun JsonElement.parseResponse() =
        JsonHelper.globalJson.decodeFromJsonElement(
            deserializer = AiChatGetAnswerResponse.serializer().nullable,
            element = this
        )

}
