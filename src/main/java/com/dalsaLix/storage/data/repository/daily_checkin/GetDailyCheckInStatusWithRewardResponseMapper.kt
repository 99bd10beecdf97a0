/*
 * Decodes a successful ApiBaseResponse payload as GetCombinedStatusResponse and converts it with
 * mapToDomain into Result.success. A failed response, a missing or JSON-null payload and a decode
 * error all produce Result.error from the FirebaseFunctionsErrorHandler, which receives the
 * response.
 */
package com.dalsaLix.storage.data.repository.daily_checkin

import com.dalsaLix.storage.data.mapper.daily_checkin.mapToDomain
import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.network.model.response.daily_checkin.GetCombinedStatusResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import kotlinx.serialization.builtins.nullable

class GetDailyCheckInStatusWithRewardResponseMapper(
    private val errorHandler: FirebaseFunctionsErrorHandler
) : (ApiBaseResponse<*>) -> Result<Any> {
    override fun invoke(response: ApiBaseResponse<*>): Result<Any> {
        val globalJson = JsonHelper.globalJson
        // An exception thrown while decoding is logged and replaced by null here, so it takes the
        // same error branch as a non-success response.
        val data = try {
            if (response.isSuccess()) {
                response.payload?.let {
                    globalJson.decodeFromJsonElement(GetCombinedStatusResponse.serializer().nullable, it)
                }
            } else {
                null
            }
        } catch (e: Exception) {
            e.timberErr()
            null
        }
        return data?.let {
            // mapToDomain runs after the try block, so an exception it throws propagates to the
            // caller instead of becoming Result.error.
            Result.success(data.mapToDomain())
        } ?: Result.error(errorHandler.handleError(response))
    }
}
