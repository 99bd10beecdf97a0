/*
 * Converts a response envelope into the list of credit purchase options. When the envelope reports
 * success, the payload is decoded as a JSON array of option DTOs, and each element is mapped to
 * the domain model in order.
 */
package com.dalsaLix.billing.data.repository

import com.dalsaLix.billing.data.mapper.ai.mapToDomain
import com.dalsaLix.billing.data.network.model.response.ai.AiCreditsPurchaseOptionResponse
import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.billing.domain.model.ai.AiCreditsPurchaseOption
import com.dalsaLix.storage.domain.utils.extensions.timberErr

import kotlinx.serialization.json.decodeFromJsonElement

class GetPurchaseOptionsSuccessMapper(
    private val errorHandler: FirebaseFunctionsErrorHandler
) : (ApiBaseResponse<*>) -> Result<List<AiCreditsPurchaseOption>> {
    override fun invoke(response: ApiBaseResponse<*>): Result<List<AiCreditsPurchaseOption>> {
        val globalJson = JsonHelper.globalJson
        val dtoList = try {
            if (response.isSuccess) {
                // A payload of [] decodes to an empty list, which is non-null and so returns
                // success with no options; only a missing payload, JSON null or a decode error
                // reaches the error branch.
                response.payload?.let { globalJson.decodeFromJsonElement<List<AiCreditsPurchaseOptionResponse>?>(it) }
            } else {
                null
            }
        } catch (error: Exception) {
            error.timberErr()
            null
        }
        return dtoList?.let {
            Result.success(it.map { dto -> dto.mapToDomain() })
        } ?: errorHandler.handleError(response).let { errorModel ->
            Result.error<List<AiCreditsPurchaseOption>>(errorModel)
        }
    }
}
