/*
 * Maps a response envelope for the ads status to a Result, decoding the payload with the shared
 * JSON settings only when the envelope reports success and converting the decoded DTO with
 * mapToDomain.
 */
package com.dalsaLix.billing.data.repository

import com.dalsaLix.billing.data.mapper.ai.mapToDomain
import com.dalsaLix.billing.data.network.model.response.ai.AiAdsStatusResponse
import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.ai.AiAdsStatus
import com.dalsaLix.storage.domain.utils.extensions.timberErr

import kotlinx.serialization.json.decodeFromJsonElement

class GetAdsStatusSuccessMapper(
    private val errorHandler: FirebaseFunctionsErrorHandler
) : (ApiBaseResponse<*>) -> Result<AiAdsStatus> {
    override fun invoke(response: ApiBaseResponse<*>): Result<AiAdsStatus> {
        val globalJson = JsonHelper.globalJson
        val dto = try {
            if (response.isSuccess) {
                response.payload?.let { globalJson.decodeFromJsonElement<AiAdsStatusResponse?>(it) }
            } else {
                null
            }
        } catch (error: Exception) {
            // Decode errors are logged and swallowed, so a malformed payload ends in
            // handleError(response) instead of throwing, just like a failed envelope or a missing
            // payload.
            error.timberErr()
            null
        }
        // Success needs a non-null DTO.
        return dto?.let {
            Result.success(it.mapToDomain())
        } ?: errorHandler.handleError(response).let { errorModel ->
            Result.error<AiAdsStatus>(errorModel)
        }
    }
}
