/*
 * Maps a raw API response for attaching chat history to Result<Unit>. It succeeds only when the
 * response reports success and its payload decodes to a non-null value. Every other case yields an
 * error that the Firebase Functions handler builds from the whole response.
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

class AiChatRepositoryImplAttachTelegramChatHistoryMapSuccess(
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
            // A decoding failure is logged and then falls into the error branch, so the handler
            // sees the response rather than the exception.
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
     * Because the deserializer is nullable, a JSON null payload decodes to null instead of
     * throwing, and invoke then reports it as an error.
     */
    private fun JsonElement.parseResponse() =
        JsonHelper.globalJson.decodeFromJsonElement(
            deserializer = Unit.serializer().nullable,
            element = this
        )
}
