/*
 * Declares the AI chat calls: start a chat, send a prompt, fetch, regenerate or interrupt an
 * answer by id, load option lists and attach chat history. Starting, sending and regenerating each
 * yield a String inside Result.
 */
package com.dalsaLix.storage.domain.repository.ai

import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.ai.chat.AiChatAnswer
import com.dalsaLix.storage.domain.model.ai.chat.AiChatHistoryContext
import com.dalsaLix.storage.domain.model.ai.chat.AiChatPrompt
import com.dalsaLix.storage.domain.model.ai.chat.AiChatSettings
import io.reactivex.Observable

interface AiChatRepository {
    /**
     * chatId, settings and historyContext are all nullable here.
     */
    fun startChat(chatId: String?, settings: AiChatSettings?, historyContext: AiChatHistoryContext?): Observable<Result<String>>

    /**
     * chatId is required here, unlike in startChat, while messageId and settings may be null.
     */
    fun sendMessage(prompt: AiChatPrompt, chatId: String, messageId: String?, settings: AiChatSettings?): Observable<Result<String>>

    fun getAnswer(answerId: String): Observable<Result<AiChatAnswer>>

    fun reGenerateAnswer(chatId: String, answerId: String, settings: AiChatSettings?): Observable<Result<String>>

    fun interruptAnswer(answerId: String): Observable<Result<Unit>>

    /** The options of each settings group, keyed by AiChatSettingsGroupType. */
    fun getSettingsOptions(): Observable<Result<Map<*, *>>>

    /** AiChatHistoryOption entries. */
    fun getHistoryOptions(): Observable<Result<List<Any>>>

    fun attachTelegramChatHistory(chatId: String, historyContext: AiChatHistoryContext): Observable<Result<Unit>>
}
