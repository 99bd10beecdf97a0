/*
 * Maps a received response to Result<Unit>, giving success only when the response reports success
 * and its payload decodes to a non-null Unit. In every other case the response itself goes to the
 * error handler.
 */
package com.dalsaLix.storage.data.repository.nethealth

import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

class NetHealthSubmitSuccessMapper(private val errorHandler: FirebaseFunctionsErrorHandler) :
    Function1<ApiBaseResponse<*>, Result<Unit>> {
    override fun invoke(p1: ApiBaseResponse<*>): Result<Unit> {
        // A failed response, a missing payload and a decoding exception all end as null here, so
        // each reaches the same error branch below. Exceptions are logged, not rethrown.
        val data = try {
            if (p1.isSuccess) {
                p1.payload?.let {
                    JsonHelper.globalJson.decodeFromJsonElement<Unit?>(
                        Unit.serializer().nullable,
                        it
                    )
                }
            } else {
                null
            }
        } catch (e: Exception) {
            timberErr(e)
            null
        }

        return data?.let {
            Result.success(it)
        } ?: Result.error(errorHandler.handleError(p1))
    }
}
