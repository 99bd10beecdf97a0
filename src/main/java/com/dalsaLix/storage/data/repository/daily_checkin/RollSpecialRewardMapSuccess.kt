/*
 * Maps a function-call response to a Result holding a domain reward. The payload is decoded into
 * RewardResponse and converted with mapToDomain. Unlike the JSON-object mappers, success carries a
 * mapped domain object rather than raw JSON. Failures produce an error built by the injected
 * handler from the response, and the class doubles as a function value.
 */
package com.dalsaLix.storage.data.repository.daily_checkin

import com.dalsaLix.storage.data.mapper.daily_checkin.mapToDomain
import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.network.model.response.daily_checkin.RewardResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import kotlinx.serialization.json.decodeFromJsonElement

class RollSpecialRewardMapSuccess(
    private val errorHandler: FirebaseFunctionsErrorHandler
) : (ApiBaseResponse<*>) -> Result<Any> {

    override fun invoke(response: ApiBaseResponse<*>): Result<Any> {
        // Null signals any failure: a non-success response, an absent or JSON null payload, or an
        // exception while decoding, such as a payload whose shape does not fit RewardResponse,
        // which is logged and swallowed.
        val dto = try {
            if (response.isSuccess()) {
                val payload = response.payload
                if (payload != null) {
                    JsonHelper.globalJson.decodeFromJsonElement<RewardResponse?>(payload)
                } else null
            } else null
        } catch (e: Exception) {
            timberErr(e); null
        }
        return if (dto != null) {
            // Mapping happens only after a successful decode, so mapToDomain is never reached with
            // a null DTO.
            Result.success(dto.mapToDomain())
        } else {
            Result.error(errorHandler.handleError(response))
        }
    }
}
