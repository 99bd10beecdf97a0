/*
 * Declares the Retrofit POST endpoints of the AI chat, each wrapping its reply in ApiBaseResponse
 * inside an RxJava Observable. sendMessage and reGenerateAnswer both yield an answer id. getAnswer
 * and interruptAnswer then take that id in an AiChatAnswerRequest. Sending, regenerating and
 * attaching history all carry a chatId, and the settings and history options take no input and
 * default to an empty JSON body.
 */
package com.dalsaLix.storage.data.network.api.own.ai

import com.dalsaLix.storage.data.network.model.request.ai.chat.AiChatAnswerRequest
import com.dalsaLix.storage.data.network.model.request.ai.chat.AiChatAttachHistoryRequest
import com.dalsaLix.storage.data.network.model.request.ai.chat.AiChatRegenerateRequest
import com.dalsaLix.storage.data.network.model.request.ai.chat.AiChatSendMessageRequest
import com.dalsaLix.storage.data.network.model.request.ai.chat.AiChatStartRequest
import com.dalsaLix.storage.data.network.model.response.ai.chat.AiChatAnswerIdResponse
import com.dalsaLix.storage.data.network.model.response.ai.chat.AiChatGetAnswerResponse
import com.dalsaLix.storage.data.network.model.response.ai.chat.AiChatSettingsHistoryOptionResponse
import com.dalsaLix.storage.data.network.model.response.ai.chat.AiChatSettingsOptionsResponse
import com.dalsaLix.storage.data.network.model.response.ai.chat.AiChatStartResponse
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import io.reactivex.Observable
import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.POST

/** The AI chat: a chat is started, a message is answered under an answer id that is polled until final. */
interface AiChatApi {
    @POST("ai/chat/start")
    fun startChat(@Body request: AiChatStartRequest): Observable<ApiBaseResponse<AiChatStartResponse>>

    /**
     * Replies only with an answer id, not the answer text; getAnswer fetches the answer under that
     * id.
     */
    @POST("ai/chat/sendMessage")
    fun sendMessage(@Body request: AiChatSendMessageRequest): Observable<ApiBaseResponse<AiChatAnswerIdResponse>>

    /**
     * Uses the same request type as interruptAnswer, so both address one answer by its answerId.
     */
    @POST("ai/chat/getAnswer")
    fun getAnswer(@Body request: AiChatAnswerRequest): Observable<ApiBaseResponse<AiChatGetAnswerResponse>>

    /**
     * Needs both the chat id and the id of the answer being replaced, and settings may be given
     * anew.
     */
    @POST("ai/chat/regenerateAnswer")
    fun reGenerateAnswer(@Body request: AiChatRegenerateRequest): Observable<ApiBaseResponse<AiChatAnswerIdResponse>>

    /**
     * Replies with Unit, so success is read from the wrapper only.
     */
    @POST("ai/chat/interruptAnswer")
    fun interruptAnswer(@Body request: AiChatAnswerRequest): Observable<ApiBaseResponse<Unit>>

    @POST("ai/chat/getSettingsOptions")
    fun getSettingsOptions(@Body request: JsonObject = JsonObject(emptyMap())): Observable<ApiBaseResponse<AiChatSettingsOptionsResponse>>

    /**
     * Returns a list of options, whereas getSettingsOptions returns one object.
     */
    @POST("ai/chat/getHistoryOptions")
    fun getHistoryOptions(@Body request: JsonObject = JsonObject(emptyMap())): Observable<ApiBaseResponse<List<AiChatSettingsHistoryOptionResponse>>>

    /**
     * Posts to attachHistory with an AiChatAttachHistoryRequest, which binds a history to an
     * existing chatId.
     */
    @POST("ai/chat/attachHistory")
    fun attachTelegramChatHistory(@Body request: AiChatAttachHistoryRequest): Observable<ApiBaseResponse<Unit>>
}
