/*
 * Declares the one Retrofit POST that fetches the AI bot's chat commands as a list.
 */
package com.dalsaLix.storage.data.network.api.own.ai

import com.dalsaLix.storage.data.network.model.response.ai.bot.AiBotChatCommandResponse
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import io.reactivex.Observable
import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.POST

interface AiBotChatApi {
    /**
     * The body defaults to an empty JSON object, posted as {}.
     */
    @POST("ai/bot/getCommands")
    fun getCommands(@Body request: JsonObject = JsonObject(emptyMap())): Observable<ApiBaseResponse<List<AiBotChatCommandResponse>>>
}
