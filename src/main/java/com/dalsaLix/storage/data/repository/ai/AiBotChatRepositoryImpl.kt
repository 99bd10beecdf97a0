/*
 * Fetches the bot chat command list and turns each API response into a Result. On success the
 * decoded payload is mapped to domain actions. An unsuccessful response, a missing payload or a
 * payload that fails to decode becomes an error built by the Firebase functions handler from the
 * response. Errors raised by the stream itself are turned into an error Result by ApiErrorHandler.
 */
package com.dalsaLix.storage.data.repository.ai

import com.dalsaLix.storage.data.mapper.ai.bot.mapToDomain
import com.dalsaLix.storage.data.network.api.own.ai.AiBotChatApi
import com.dalsaLix.storage.data.network.handlers.impl.ApiErrorHandler
import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.response.ai.bot.AiBotChatCommandResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.ai.AiBotChatAction
import com.dalsaLix.storage.domain.repository.ai.AiBotChatRepository
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import io.reactivex.Observable
import kotlinx.serialization.json.decodeFromJsonElement

class AiBotChatRepositoryImpl(
    private val aiBotChatApi: AiBotChatApi,
    private val errorHandler: ApiErrorHandler,
    private val firebaseErrorHandler: FirebaseFunctionsErrorHandler
) : AiBotChatRepository {

    override fun getCommands(): Observable<Result<List<AiBotChatAction>>> {
        // onErrorReturn emits one error Result and completes, so subscribers get an error Result
        // instead of an onError signal.
        return aiBotChatApi.getCommands()
            .map { response ->
                val responseBody = try {
                    if (response.isSuccess) {
                        // The payload is decoded only when the response is flagged as a success. A
                        // null payload or a JSON null gives null here, which leads to the error
                        // branch.
                        response.payload?.let { JsonHelper.globalJson.decodeFromJsonElement<List<AiBotChatCommandResponse>?>(it) }
                    } else null
                } catch (e: Exception) {
                    // A decoding failure is logged and treated like a missing body, so it yields
                    // an error Result and does not end the stream.
                    timberErr(e)
                    null
                }
                if (responseBody != null) {
                    Result.success(
                        responseBody.mapToDomain()
                    )
                } else {
                    Result.error(firebaseErrorHandler.handleError(response))
                }
            }
            .onErrorReturn { Result.error(errorHandler.handleError(it)) }
    }
}
