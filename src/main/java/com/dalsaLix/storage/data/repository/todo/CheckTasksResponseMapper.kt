/*
 * Maps an ApiBaseResponse to a Result with no data on success. It succeeds with Unit only when the
 * response reports success and its payload decodes through the nullable Unit serializer to a
 * non-null value. A missing payload, a JSON null payload, a failed response or a decoding
 * exception all become an error that the handler builds from the whole response.
 */
package com.dalsaLix.storage.data.repository.todo

import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

class CheckTasksResponseMapper(
    private val errorHandler: FirebaseFunctionsErrorHandler
) : (ApiBaseResponse<*>) -> Result<Any> {

    override fun invoke(response: ApiBaseResponse<*>): Result<Any> {
        // Any Exception thrown while decoding is logged through timberErr and turned into null. It
        // then takes the same error branch as an unsuccessful response instead of escaping the
        // mapper.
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

        return if (decoded != null) {
            Result.success(Unit)
        } else {
            Result.error(errorHandler.handleError(response))
        }
    }
}
