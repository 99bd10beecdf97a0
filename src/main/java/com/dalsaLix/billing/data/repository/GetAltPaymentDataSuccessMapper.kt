/*
 * Builds a Result for the alternative payment data call from a response envelope. When the
 * envelope reports success, its payload is decoded with the shared JSON settings and mapped to the
 * domain model. Otherwise the Firebase functions error handler derives the error from the whole
 * response.
 */
package com.dalsaLix.billing.data.repository

import com.dalsaLix.billing.data.mapper.ai.mapToDomain
import com.dalsaLix.billing.data.network.model.response.ai.AiCreditsAltPaymentResponse
import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.ai.AiCreditsAltPaymentData
import com.dalsaLix.storage.domain.utils.extensions.timberErr

import kotlinx.serialization.json.decodeFromJsonElement

class GetAltPaymentDataSuccessMapper(
    private val errorHandler: FirebaseFunctionsErrorHandler
) : (ApiBaseResponse<*>) -> Result<AiCreditsAltPaymentData> {
    override fun invoke(response: ApiBaseResponse<*>): Result<AiCreditsAltPaymentData> {
        val globalJson = JsonHelper.globalJson
        val dto = try {
            if (response.isSuccess) {
                // Decoding to a nullable type lets a JSON null payload yield null rather than
                // throw, which then routes to the error branch.
                response.payload?.let { globalJson.decodeFromJsonElement<AiCreditsAltPaymentResponse?>(it) }
            } else {
                null
            }
        } catch (error: Exception) {
            error.timberErr()
            null
        }
        return dto?.let {
            Result.success(it.mapToDomain())
        } ?: errorHandler.handleError(response).let { errorModel ->
            Result.error<AiCreditsAltPaymentData>(errorModel)
        }
    }
}
