/*
 * Maps a response envelope for the economy data to a Result, decoding the payload with the shared
 * JSON settings only on success and converting it through mapToDomain.
 */
package com.dalsaLix.billing.data.repository

import com.dalsaLix.billing.data.mapper.ai.mapToDomain
import com.dalsaLix.billing.data.network.model.response.ai.AiEconomyDataResponse
import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.ai.AiEconomyData
import com.dalsaLix.storage.domain.utils.extensions.timberErr

import kotlinx.serialization.json.decodeFromJsonElement

class GetEconomySuccessMapper(
    private val errorHandler: FirebaseFunctionsErrorHandler
) : (ApiBaseResponse<*>) -> Result<AiEconomyData> {
    override fun invoke(response: ApiBaseResponse<*>): Result<AiEconomyData> {
        val globalJson = JsonHelper.globalJson
        val dto = try {
            if (response.isSuccess) {
                response.payload?.let { globalJson.decodeFromJsonElement<AiEconomyDataResponse?>(it) }
            } else {
                null
            }
        } catch (error: Exception) {
            // Exceptions from decoding are logged rather than rethrown, so a malformed payload
            // yields an error Result built from the response.
            error.timberErr()
            null
        }
        // Failed envelopes, missing payloads and decode errors all reach handleError(response).
        return dto?.let {
            Result.success(it.mapToDomain())
        } ?: errorHandler.handleError(response).let { errorModel ->
            Result.error<AiEconomyData>(errorModel)
        }
    }
}
