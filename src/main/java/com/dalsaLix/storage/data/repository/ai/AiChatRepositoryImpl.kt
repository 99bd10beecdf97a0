/*
 * Bridges the AI chat API to domain Results. Each method builds a request from domain values,
 * calls the API, maps each emitted response with its own MapSuccess class, and ends the chain with
 * onErrorReturn. Because map comes before onErrorReturn, an exception thrown while mapping a
 * response also reaches the HandleError class. Subscribers therefore get an error Result followed
 * by completion instead of onError. sendMessage and reGenerateAnswer both return the answerId
 * field of the decoded response.
 */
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

    /**
     * chatId may be null. settings and historyContext are mapped to request form only when
     * non-null; otherwise they are passed as null.
     */
    override fun startChat(chatId: String?, settings: AiChatSettings?, historyContext: AiChatHistoryContext?): Observable<Result<String>> =
        aiChatApi.startChat(AiChatStartRequest(chatId, settings?.mapToRequest(), historyContext?.mapToRequest()))
            .map(AiChatRepositoryImplStartChatMapSuccess(firebaseErrorHandler))
            .onErrorReturn(AiChatRepositoryImplStartChatHandleError(errorHandler))

    /**
     * Only the field for the prompt's subtype is filled: Text sets text, Adjustment sets
     * adjustmentId, and Tone sets toneId, while the other two stay null. A prompt of any other
     * subtype leaves all three null.
     */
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
            .map(AiChatRepositoryImplSendMessageMapSuccess(firebaseErrorHandler))
            .onErrorReturn(AiChatRepositoryImplSendMessageHandleError(errorHandler))

    /**
     * If mapping the decoded answer to AiChatAnswer throws, the exception passes through map, and
     * onErrorReturn converts it with errorHandler rather than firebaseErrorHandler.
     */
    override fun getAnswer(answerId: String): Observable<Result<AiChatAnswer>> =
        aiChatApi.getAnswer(AiChatAnswerRequest(answerId))
            .map(AiChatRepositoryImplGetAnswerMapSuccess(firebaseErrorHandler))
            .onErrorReturn(AiChatRepositoryImplGetAnswerHandleError(errorHandler))

    /**
     * The returned String is the answerId from the response, decoded as AiChatAnswerIdResponse,
     * not the answerId argument.
     */
    override fun reGenerateAnswer(chatId: String, answerId: String, settings: AiChatSettings?): Observable<Result<String>> =
        aiChatApi.reGenerateAnswer(AiChatRegenerateRequest(chatId, answerId, settings?.mapToRequest()))
            .map(AiChatRepositoryImplReGenerateAnswerMapSuccess(firebaseErrorHandler))
            .onErrorReturn(AiChatRepositoryImplReGenerateAnswerHandleError(errorHandler))

    /**
     * Shares the AiChatAnswerRequest shape with getAnswer. A successful call whose payload is
     * absent still yields an error Result, since the Unit result comes only from a decoded
     * payload.
     */
    override fun interruptAnswer(answerId: String): Observable<Result<Unit>> =
        aiChatApi.interruptAnswer(AiChatAnswerRequest(answerId))
            .map(AiChatRepositoryImplInterruptAnswerMapSuccess(firebaseErrorHandler))
            .onErrorReturn(AiChatRepositoryImplInterruptAnswerHandleError(errorHandler))

    /**
     * The result is an untyped Map<*, *>, so callers cast its keys and values themselves.
     */
    override fun getSettingsOptions(): Observable<Result<Map<*, *>>> =
        aiChatApi.getSettingsOptions()
            .map(AiChatRepositoryImplGetSettingsOptionsMapSuccess(firebaseErrorHandler))
            .onErrorReturn(AiChatRepositoryImplGetSettingsOptionsHandleError(errorHandler))

    /**
     * An empty option list counts as a success; the mapped options come back typed as List<Any>.
     */
    override fun getHistoryOptions(): Observable<Result<List<Any>>> =
        aiChatApi.getHistoryOptions()
            .map(AiChatRepositoryImplGetHistoryOptionsMapSuccess(firebaseErrorHandler))
            .onErrorReturn(AiChatRepositoryImplGetHistoryOptionsHandleError(errorHandler))

    /**
     * Unlike startChat, historyContext is required here and is always mapped to request form.
     */
    override fun attachTelegramChatHistory(chatId: String, historyContext: AiChatHistoryContext): Observable<Result<Unit>> =
        aiChatApi.attachTelegramChatHistory(AiChatAttachHistoryRequest(chatId, historyContext.mapToRequest()))
            .map(AiChatRepositoryImplAttachTelegramChatHistoryMapSuccess(firebaseErrorHandler))
            .onErrorReturn(AiChatRepositoryImplAttachTelegramChatHistoryHandleError(errorHandler))
}
