/*
 * Declares the Retrofit POST endpoints that summarise a channel, a chat, a user dialog or a single
 * message. Each takes its own request shape, but all reply with the same AiSummaryResponse inside
 * ApiBaseResponse.
 */
package com.dalsaLix.storage.data.network.api.own.ai

import com.dalsaLix.storage.data.network.model.request.ai.summary.AiChannelMessagesSummaryRequest
import com.dalsaLix.storage.data.network.model.request.ai.summary.AiChatMessagesSummaryRequest
import com.dalsaLix.storage.data.network.model.request.ai.summary.AiSingleMessageSummaryRequest
import com.dalsaLix.storage.data.network.model.request.ai.summary.AiUserDialogMessagesSummaryRequest
import com.dalsaLix.storage.data.network.model.response.ai.summary.AiSummaryResponse
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.POST

interface AiSummaryApi {
    /**
     * Channel posts carry time, view and reaction counts that the chat and dialog requests lack.
     */
    @POST("ai/summary/summarizeChannel")
    fun summarizeChannel(@Body request: AiChannelMessagesSummaryRequest): Observable<ApiBaseResponse<AiSummaryResponse>>

    @POST("ai/summary/summarizeChat")
    fun summarizeChat(@Body request: AiChatMessagesSummaryRequest): Observable<ApiBaseResponse<AiSummaryResponse>>

    @POST("ai/summary/summarizeUserDialog")
    fun summarizeUserDialog(@Body request: AiUserDialogMessagesSummaryRequest): Observable<ApiBaseResponse<AiSummaryResponse>>

    /**
     * Summarises one message rather than a list, with the author context the caller supplies.
     */
    @POST("ai/summary/summarizeMessage")
    fun summarizeMessage(@Body request: AiSingleMessageSummaryRequest): Observable<ApiBaseResponse<AiSummaryResponse>>
}
