/*
 * Routes AI summary requests and a per-chat summary cache through the repository, starting each
 * call on the io scheduler. Cache entries are keyed by chatId alone, and deleting uses the same
 * key. The summarize calls differ in the context they send: chats send a profile, channels a
 * description, user dialogs only a title, and single messages a context string.
 */
package com.dalsaLix.storage.domain.interactor.ai

import com.dalsaLix.storage.domain.model.ai.MessageForSummary
import com.dalsaLix.storage.domain.repository.ai.AiSummaryRepository
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider

class AiSummaryInteractor(
    private val repository: AiSummaryRepository,
    private val schedulersProvider: SchedulersProvider
) {
    /**
     * messagesCount and mediaSize travel with the text to describe the summarized input;
     * summarizerId may be null.
     */
    fun cacheLastSummary(
        chatId: Long,
        summaryText: String,
        messagesCount: Int,
        mediaSize: Long,
        summarizerId: Int?
    ) = repository
        .cacheLastSummary(chatId, summaryText, messagesCount, mediaSize, summarizerId)
        .subscribeOn(schedulersProvider.io())

    fun getLastCachedSummary(chatId: Long) = repository
        .getLastCachedSummary(chatId)
        .subscribeOn(schedulersProvider.io())

    fun deleteLastCachedSummary(chatId: Long) = repository
        .deleteLastCachedSummary(chatId)
        .subscribeOn(schedulersProvider.io())

    /**
     * profile may be null, unlike description in summarizeChannel, which is required.
     */
    fun summarizeChat(
        chatId: Long,
        subtitle: String?,
        title: String,
        profile: MessageForSummary?,
        messages: List<MessageForSummary>
    ) = repository
        .summarizeChat(chatId, subtitle, title, profile, messages)
        .subscribeOn(schedulersProvider.io())

    fun summarizeChannel(
        chatId: Long,
        subtitle: String?,
        title: String,
        description: String,
        messages: List<MessageForSummary>
    ) = repository
        .summarizeChannel(chatId, subtitle, title, description, messages)
        .subscribeOn(schedulersProvider.io())

    /**
     * Takes no chatId, so the request is not tied to a chat the way the other summarize calls are.
     */
    fun summarizeUserDialog(
        title: String,
        messages: List<MessageForSummary>
    ) = repository
        .summarizeUserDialog(title, messages)
        .subscribeOn(schedulersProvider.io())

    fun summarizeMessage(
        context: String,
        chatId: Long,
        message: MessageForSummary
    ) = repository
        .summarizeMessage(context, chatId, message)
        .subscribeOn(schedulersProvider.io())
}
