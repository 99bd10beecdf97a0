/*
 * Checks the response to submitting an ad view. When the envelope reports success, its payload is
 * decoded as Unit with the shared JSON settings, and a non-null result means success.
 */
package com.dalsaLix.billing.data.repository

import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.extensions.timberErr

import kotlinx.serialization.json.decodeFromJsonElement

class SubmitAdViewedSuccessMapper(
    private val errorHandler: FirebaseFunctionsErrorHandler
) : (ApiBaseResponse<*>) -> Result<Unit> {
    override fun invoke(response: ApiBaseResponse<*>): Result<Unit> {
        val globalJson = JsonHelper.globalJson
        val dto = try {
            if (response.isSuccess) {
                response.payload?.let { globalJson.decodeFromJsonElement<Unit?>(it) }
            } else {
                null
            }
        } catch (error: Exception) {
            // Decode errors are logged and then treated like a missing payload, so
            // handleError(response) builds the error Result from the envelope.
            error.timberErr()
            null
        }
        return dto?.let {
            Result.success(Unit)
        } ?: errorHandler.handleError(response).let { errorModel ->
            Result.error<Unit>(errorModel)
        }
    }
}
