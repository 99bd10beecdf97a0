/*
 * Declares AI summary calls for channels, group chats, user dialogs and single messages, plus a
 * cache of the last summary for each dialog. Summaries arrive as an Observable of Result. Cache
 * writes and deletes are Completable, and getLastCachedSummary is a Maybe, so it may complete
 * without a value.
 */
package com.dalsaLix.storage.domain.repository.ai

import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.ai.AiSummary
import com.dalsaLix.storage.domain.model.ai.DialogLastAiSummary
import com.dalsaLix.storage.domain.model.ai.MessageForSummary
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable

interface AiSummaryRepository {
    fun summarizeChannel(channelId: Long, channelHash: String?, title: String, description: String, messages: List<MessageForSummary>): Observable<Result<AiSummary>>

    fun summarizeChat(chatId: Long, chatHash: String?, title: String, chatDescription: MessageForSummary?, messages: List<MessageForSummary>): Observable<Result<AiSummary>>

    fun summarizeUserDialog(title: String, messages: List<MessageForSummary>): Observable<Result<AiSummary>>

    /**
     * Keeps the last summarized message by both message id and group id; messagesCount may be
     * null.
     */
    fun cacheLastSummary(dialogId: Long, summaryText: String, lastSummarizedMessageId: Int, lastSummarizedMessageGroupId: Long, messagesCount: Int?): Completable

    fun getLastCachedSummary(dialogId: Long): Maybe<DialogLastAiSummary>

    fun deleteLastCachedSummary(dialogId: Long): Completable

    fun summarizeMessage(context: String, dialogId: Long, message: MessageForSummary): Observable<Result<AiSummary>>
}
