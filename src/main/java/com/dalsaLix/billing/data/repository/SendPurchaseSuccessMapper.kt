/*
 * Reports whether sending a purchase succeeded. When the envelope reports success, its payload is
 * decoded as Unit with the shared JSON settings, and any non-null decode becomes
 * Result.success(Unit).
 */
package com.dalsaLix.billing.data.repository

import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.extensions.timberErr

import kotlinx.serialization.json.decodeFromJsonElement

class SendPurchaseSuccessMapper(
    private val errorHandler: FirebaseFunctionsErrorHandler
) : (ApiBaseResponse<*>) -> Result<Unit> {
    override fun invoke(response: ApiBaseResponse<*>): Result<Unit> {
        val globalJson = JsonHelper.globalJson
        val dto = try {
            if (response.isSuccess) {
                // The decoded value is only checked for null; a null payload, a failed envelope or
                // a decode error all fall back to handleError(response).
                response.payload?.let { globalJson.decodeFromJsonElement<Unit?>(it) }
            } else {
                null
            }
        } catch (error: Exception) {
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
