package com.dalsaLix.storage.data.repository.ai

import com.dalsaLix.storage.data.mapper.ai.chat.mapToRequest
import com.dalsaLix.storage.data.network.api.own.ai.AiChatApi
import com.dalsaLix.storage.data.network.handlers.impl.ApiErrorHandler
import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.request.ai.chat.AiChatAnswerRequest
import com.dalsaLix.storage.data.network.model.request.ai.chat.AiChatAttachHistoryRequest
import com.dalsaLix.storage.data.network.model.request.ai.chat.AiChatRegenerateRequest
import com.dalsaLix.storage.data.network.model.request.ai.chat.AiChatSendMessageRequest
import com.dalsaLix.storage.data.network.model.request.ai.chat.AiChatStartRequest
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.ai.chat.AiChatAnswer
import com.dalsaLix.storage.domain.model.ai.chat.AiChatHistoryContext
import com.dalsaLix.storage.domain.model.ai.chat.AiChatPrompt
import com.dalsaLix.storage.domain.model.ai.chat.AiChatSettings
import com.dalsaLix.storage.domain.repository.ai.AiChatRepository
import io.reactivex.Observable

/**
 * Each call maps a successful response through its mapSuccess class and a failed one through
 * firebaseErrorHandler; transport errors become error Results through errorHandler.
 */
class AiChatRepositoryImpl(
    private val aiChatApi: AiChatApi,
    private val errorHandler: ApiErrorHandler,
    private val firebaseErrorHandler: FirebaseFunctionsErrorHandler,
) : AiChatRepository {

    override fun startChat(chatId: String?, settings: AiChatSettings?, historyContext: AiChatHistoryContext?): Observable<Result<String>> =
        aiChatApi.startChat(AiChatStartRequest(chatId, settings?.mapToRequest(), historyContext?.mapToRequest()))
            .map(`AiChatRepositoryImpl$startChat$$inlined$mapSuccess$1`(firebaseErrorHandler))
            .onErrorReturn(`AiChatRepositoryImpl$startChat$$inlined$handleError$1`(errorHandler))

    override fun sendMessage(prompt: AiChatPrompt, chatId: String, messageId: String?, settings: AiChatSettings?): Observable<Result<String>> =
        aiChatApi.sendMessage(
            AiChatSendMessageRequest(
                chatId = chatId,
                text = (prompt as? AiChatPrompt.Text)?.text,
                adjustmentId = (prompt as? AiChatPrompt.Adjustment)?.id,
                toneId = (prompt as? AiChatPrompt.Tone)?.id,
                messageId = messageId,
                settings = settings?.mapToRequest(),
            )
        )
            .map(`AiChatRepositoryImpl$sendMessage$$inlined$mapSuccess$1`(firebaseErrorHandler))
            .onErrorReturn(`AiChatRepositoryImpl$sendMessage$$inlined$handleError$1`(errorHandler))

    override fun getAnswer(answerId: String): Observable<Result<AiChatAnswer>> =
        aiChatApi.getAnswer(AiChatAnswerRequest(answerId))
            .map(`AiChatRepositoryImpl$getAnswer$$inlined$mapSuccess$1`(firebaseErrorHandler))
            .onErrorReturn(`AiChatRepositoryImpl$getAnswer$$inlined$handleError$1`(errorHandler))

    override fun reGenerateAnswer(chatId: String, answerId: String, settings: AiChatSettings?): Observable<Result<String>> =
        aiChatApi.reGenerateAnswer(AiChatRegenerateRequest(chatId, answerId, settings?.mapToRequest()))
            .map(`AiChatRepositoryImpl$reGenerateAnswer$$inlined$mapSuccess$1`(firebaseErrorHandler))
            .onErrorReturn(`AiChatRepositoryImpl$reGenerateAnswer$$inlined$handleError$1`(errorHandler))

    override fun interruptAnswer(answerId: String): Observable<Result<Unit>> =
        aiChatApi.interruptAnswer(AiChatAnswerRequest(answerId))
            .map(`AiChatRepositoryImpl$interruptAnswer$$inlined$mapSuccess$1`(firebaseErrorHandler))
            .onErrorReturn(`AiChatRepositoryImpl$interruptAnswer$$inlined$handleError$1`(errorHandler))

    override fun getSettingsOptions(): Observable<Result<Map<*, *>>> =
        aiChatApi.getSettingsOptions()
            .map(`AiChatRepositoryImpl$getSettingsOptions$$inlined$mapSuccess$1`(firebaseErrorHandler))
            .onErrorReturn(`AiChatRepositoryImpl$getSettingsOptions$$inlined$handleError$1`(errorHandler))

    override fun getHistoryOptions(): Observable<Result<List<Any>>> =
        aiChatApi.getHistoryOptions()
            .map(`AiChatRepositoryImpl$getHistoryOptions$$inlined$mapSuccess$1`(firebaseErrorHandler))
            .onErrorReturn(`AiChatRepositoryImpl$getHistoryOptions$$inlined$handleError$1`(errorHandler))

    override fun attachTelegramChatHistory(chatId: String, historyContext: AiChatHistoryContext): Observable<Result<Unit>> =
        aiChatApi.attachTelegramChatHistory(AiChatAttachHistoryRequest(chatId, historyContext.mapToRequest()))
            .map(`AiChatRepositoryImpl$attachTelegramChatHistory$$inlined$mapSuccess$1`(firebaseErrorHandler))
            .onErrorReturn(`AiChatRepositoryImpl$attachTelegramChatHistory$$inlined$handleError$1`(errorHandler))
}
