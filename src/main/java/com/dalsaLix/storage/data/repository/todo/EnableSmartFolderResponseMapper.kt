/*
 * Produces a data-less Result from an ApiBaseResponse. Success requires isSuccess to be true and
 * the payload to decode, via the nullable Unit serializer, to a non-null value, and the result is
 * then Result.success(Unit). Everything else, including a decoding Exception that is logged first,
 * becomes Result.error from FirebaseFunctionsErrorHandler applied to the response.
 */
package com.dalsaLix.storage.data.repository.todo

import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

class EnableSmartFolderResponseMapper(
    private val errorHandler: FirebaseFunctionsErrorHandler
) : (ApiBaseResponse<*>) -> Result<Any> {

    override fun invoke(response: ApiBaseResponse<*>): Result<Any> {
        val decoded = try {
            if (response.isSuccess) {
                // A null payload skips decoding entirely, so decoded stays null and the result is
                // an error.
                response.payload?.let {
                    JsonHelper.globalJson.decodeFromJsonElement(
                        Unit.serializer().nullable,
                        it
                    )
                }
            } else {
                null
            }
        } catch (e: Exception) {
            e.timberErr()
            null
        }

        // Null here covers failure, missing payload, JSON null and caught exceptions alike.
        return if (decoded != null) {
            Result.success(Unit)
        } else {
            Result.error(errorHandler.handleError(response))
        }
    }
}
