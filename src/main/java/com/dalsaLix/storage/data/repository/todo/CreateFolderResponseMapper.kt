/*
 * Converts an ApiBaseResponse into a Result that carries no data. The response's isSuccess flag is
 * checked first, and only then is the payload decoded with a nullable Unit serializer. A non-null
 * decode gives Result.success(Unit). Every other path, whether failure, absent payload, JSON null
 * or a thrown Exception, ends in Result.error from FirebaseFunctionsErrorHandler.
 */
package com.dalsaLix.storage.data.repository.todo

import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

class CreateFolderResponseMapper(
    private val errorHandler: FirebaseFunctionsErrorHandler
) : (ApiBaseResponse<*>) -> Result<Any> {

    override fun invoke(response: ApiBaseResponse<*>): Result<Any> {
        val decoded = try {
            if (response.isSuccess) {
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

        // The decoded value is only tested for presence and never used, so the success always
        // carries Unit itself.
        return if (decoded != null) {
            Result.success(Unit)
        } else {
            // The handler receives the original response even when isSuccess was true and only
            // decoding failed.
            Result.error(errorHandler.handleError(response))
        }
    }
}
