/*
 * Decodes a successful ApiBaseResponse payload as a list of RewardResponse, converts it with
 * mapToDomain and returns Result.success. Any other outcome becomes Result.error from the
 * FirebaseFunctionsErrorHandler, which gets the response.
 */
package com.dalsaLix.storage.data.repository.daily_checkin

import com.dalsaLix.storage.data.mapper.daily_checkin.mapToDomain
import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.network.model.response.daily_checkin.RewardResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable

class ListRewardsResponseMapper(
    private val errorHandler: FirebaseFunctionsErrorHandler
) : (ApiBaseResponse<*>) -> Result<Any> {
    override fun invoke(response: ApiBaseResponse<*>): Result<Any> {
        val globalJson = JsonHelper.globalJson
        val data = try {
            if (response.isSuccess()) {
                response.payload?.let {
                    // An empty JSON array decodes to an empty, non-null list and still returns
                    // success; only a failed response, a missing or JSON-null payload, or a logged
                    // decode failure reaches the error branch.
                    globalJson.decodeFromJsonElement(ListSerializer(RewardResponse.serializer()).nullable, it)
                }
            } else {
                null
            }
        } catch (e: Exception) {
            e.timberErr()
            null
        }
        return data?.let {
            // mapToDomain is called outside the try, so any exception it throws leaves invoke
            // rather than becoming Result.error.
            Result.success(data.mapToDomain())
        } ?: Result.error(errorHandler.handleError(response))
    }
}
