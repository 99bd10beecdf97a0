/*
 * Maps a raw API response for starting a chat to Result<String>. It decodes the payload as
 * AiChatStartResponse and returns its chatId. An unsuccessful response, a missing or null payload,
 * or a decoding failure becomes an error built from the response by the Firebase Functions
 * handler.
 */
package com.dalsaLix.storage.data.repository.ai

import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.response.ai.chat.AiChatStartResponse
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonElement

class AiChatRepositoryImplStartChatMapSuccess(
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
            // The exception is logged and replaced by null, which sends the call into the error
            // branch.
            timberErr(e)
            null
        }

        return if (data == null) {
            Result.error(errorHandler.handleError(response))
        } else {
            // Only chatId from the decoded payload is returned to the caller.
            Result.success(data.chatId)
        }
    }

    private fun JsonElement.parseResponse() =
        JsonHelper.globalJson.decodeFromJsonElement(
            deserializer = AiChatStartResponse.serializer().nullable,
            element = this
        )
}
