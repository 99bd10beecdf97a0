/*
 * Exposes the AI chat repository with each call started on the io scheduler and otherwise
 * unchanged. chatId may be null only when starting a chat. Sending, regenerating and attaching
 * history all need a chat id. Fetching and interrupting an answer address it by answerId alone.
 */
package com.dalsaLix.storage.domain.interactor.ai

import com.dalsaLix.storage.domain.model.ai.chat.AiChatHistoryContext
import com.dalsaLix.storage.domain.model.ai.chat.AiChatPrompt
import com.dalsaLix.storage.domain.model.ai.chat.AiChatSettings
import com.dalsaLix.storage.domain.repository.ai.AiChatRepository
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider

class AiChatInteractor(
    private val repository: AiChatRepository,
    private val schedulersProvider: SchedulersProvider
) {
    /**
     * chatId, settings and historyContext may all be null; they are forwarded without defaults or
     * checks.
     */
    fun startChat(chatId: String?, settings: AiChatSettings?, historyContext: AiChatHistoryContext?) = repository
        .startChat(chatId, settings, historyContext)
        .subscribeOn(schedulersProvider.io())

    /**
     * chatId is required here, while messageId and settings may be null.
     */
    fun sendMessage(prompt: AiChatPrompt, chatId: String, messageId: String?, settings: AiChatSettings?) = repository
        .sendMessage(prompt, chatId, messageId, settings)
        .subscribeOn(schedulersProvider.io())

    /**
     * The answer is looked up by its own id, with no chat id.
     */
    fun getAnswer(answerId: String) = repository
        .getAnswer(answerId)
        .subscribeOn(schedulersProvider.io())

    fun reGenerateAnswer(chatId: String, answerId: String, settings: AiChatSettings?) = repository
        .reGenerateAnswer(chatId, answerId, settings)
        .subscribeOn(schedulersProvider.io())

    /**
     * Only the answer id is needed; handling an answer that has already finished is left to the
     * repository.
     */
    fun interruptAnswer(answerId: String) = repository
        .interruptAnswer(answerId)
        .subscribeOn(schedulersProvider.io())

    fun getSettingsOptions() = repository
        .getSettingsOptions()
        .subscribeOn(schedulersProvider.io())

    fun getHistoryOptions() = repository
        .getHistoryOptions()
        .subscribeOn(schedulersProvider.io())

    /**
     * Adds history to an existing chat, whereas startChat can take it when the chat is created.
     */
    fun attachTelegramChatHistory(chatId: String, historyContext: AiChatHistoryContext) = repository
        .attachTelegramChatHistory(chatId, historyContext)
        .subscribeOn(schedulersProvider.io())
}
