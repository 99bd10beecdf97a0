/*
 * Maps a raw API response for interrupting an answer to Result<Unit>. The response must report
 * success and carry a payload that decodes to a non-null value. Otherwise the Firebase Functions
 * handler builds the error from the response.
 */
package com.dalsaLix.storage.data.repository.ai

import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement

class AiChatRepositoryImplInterruptAnswerMapSuccess(
    private val errorHandler: FirebaseFunctionsErrorHandler
) : (ApiBaseResponse<*>) -> Result<Unit> {

    override fun invoke(response: ApiBaseResponse<*>): Result<Unit> {
        val data = try {
            if (response.isSuccess) {
                response.payload?.parseResponse()
            } else {
                null
            }
        } catch (e: Exception) {
            // The decoding error is logged and then treated like an absent payload.
            timberErr(e)
            null
        }

        return if (data == null) {
            Result.error(errorHandler.handleError(response))
        } else {
            Result.success(data)
        }
    }

    /**
     * With a nullable deserializer, a payload of JSON null gives null rather than an exception,
     * and invoke therefore returns an error.
     */
    private fun JsonElement.parseResponse() =
        JsonHelper.globalJson.decodeFromJsonElement(
            deserializer = Unit.serializer().nullable,
            element = this
        )
}
