/*
 * Extracts the credits balance from a response envelope. The payload is decoded with the shared
 * JSON settings only when the envelope reports success, and only the balance field is returned.
 */
package com.dalsaLix.billing.data.repository

import com.dalsaLix.billing.data.network.model.response.ai.AiCreditsBalanceResponse
import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.extensions.timberErr

import kotlinx.serialization.json.decodeFromJsonElement

class GetBalanceSuccessMapper(
    private val errorHandler: FirebaseFunctionsErrorHandler
) : (ApiBaseResponse<*>) -> Result<Float?> {
    override fun invoke(response: ApiBaseResponse<*>): Result<Float?> {
        val globalJson = JsonHelper.globalJson
        val dto = try {
            if (response.isSuccess) {
                response.payload?.let { globalJson.decodeFromJsonElement<AiCreditsBalanceResponse?>(it) }
            } else {
                null
            }
        } catch (error: Exception) {
            error.timberErr()
            // Parse failures are logged and lead to the error branch.
            null
        }
        return dto?.let {
            // Only the DTO's nullness is checked; the balance value is passed through as is into a
            // Result typed Float?.
            Result.success(it.balance)
        } ?: errorHandler.handleError(response).let { errorModel ->
            Result.error<Float?>(errorModel)
        }
    }
}
