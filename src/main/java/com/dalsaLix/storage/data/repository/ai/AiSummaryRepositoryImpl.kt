/*
 * Turns domain messages into AI summary requests, sends them through the summary API and wraps
 * each outcome in a Result, and keeps two local caches keyed by the selected account. The channel,
 * chat and user-dialog methods share one pattern: build a request, parse the payload of the
 * response, then map a failed response and a thrown error through two separate handlers. The
 * per-dialog cache stores the last summary text and its position, with -1 standing for an unknown
 * message count. Single-message summaries are looked up by message id and reused only when a
 * stored content hash still matches; otherwise the API is called and its answer is stored.
 */
package com.dalsaLix.storage.data.repository.ai

import com.dalsaLix.storage.data.locale.db.dao.minor.ai.AiMultipleMessagesSummariesDao
import com.dalsaLix.storage.data.locale.db.dao.minor.ai.AiSingleMessageSummariesDao
import com.dalsaLix.storage.data.locale.db.model.ai.MessagesSummaryDbEntity
import com.dalsaLix.storage.data.locale.db.model.ai.SingleMessageSummaryDbEntity
import com.dalsaLix.storage.data.mapper.ai.summary.mapAnyAuthorMessageToRequest
import com.dalsaLix.storage.data.mapper.ai.summary.mapChannelMessageToRequest
import com.dalsaLix.storage.data.mapper.ai.summary.mapToDomain
import com.dalsaLix.storage.data.mapper.ai.summary.mapUserDialogMessageToRequest
import com.dalsaLix.storage.data.network.api.own.ai.AiSummaryApi
import com.dalsaLix.storage.data.network.handlers.impl.ApiErrorHandler
import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.error.ErrorModel
import com.dalsaLix.storage.data.network.model.request.ai.summary.AiChannelMessagesSummaryRequest
import com.dalsaLix.storage.data.network.model.request.ai.summary.AiChatMessagesSummaryRequest
import com.dalsaLix.storage.data.network.model.request.ai.summary.AiSingleMessageSummaryRequest
import com.dalsaLix.storage.data.network.model.request.ai.summary.AiUserDialogMessagesSummaryRequest
import com.dalsaLix.storage.data.network.model.response.ai.summary.AiSummaryResponse
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.utils.extentions.joinBySpacedComma
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.ai.AiSummary
import com.dalsaLix.storage.domain.model.ai.DialogLastAiSummary
import com.dalsaLix.storage.domain.model.ai.MessageForSummary
import com.dalsaLix.storage.domain.repository.ai.AiSummaryRepository
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import kotlinx.serialization.builtins.nullable
import org.apache.commons.codec.digest.MurmurHash3

/**
 * Scopes every cache read and write to telegramGateway.selectedAccountId as read at call time, so
 * switching accounts changes which rows are seen.
 */
class AiSummaryRepositoryImpl(
    private val aiSummaryApi: AiSummaryApi,
    private val aiMultipleMessagesSummariesDao: AiMultipleMessagesSummariesDao,
    private val aiSingleMessageSummariesDao: AiSingleMessageSummariesDao,
    private val errorHandler: ApiErrorHandler,
    private val firebaseErrorHandler: FirebaseFunctionsErrorHandler,
    private val schedulersProvider: SchedulersProvider,
    private val telegramGateway: TelegramGateway,
) : AiSummaryRepository {

    /**
     * Maps each message with the channel-specific mapper; the description is sent as plain text.
     */
    override fun summarizeChannel(
        channelId: Long,
        channelHash: String?,
        title: String,
        description: String,
        messages: List<MessageForSummary>,
    ): Observable<Result<AiSummary>> = aiSummaryApi.summarizeChannel(
        request = AiChannelMessagesSummaryRequest(
            channelId = channelId,
            channelHash = channelHash,
            channelTitle = title,
            channelDescription = description,
            messages = messages.map { it.mapChannelMessageToRequest() }
        )
    ).map { response ->
        val data = response.parsePayloadOrToNull()
        // Null means the response was unsuccessful, had no payload or could not be decoded; in all
        // of these cases the whole response is handed to the Firebase handler instead of an
        // exception.
        if (data != null) {
            Result.success<AiSummary>(data.mapToDomain())
        } else {
            Result.error(firebaseErrorHandler.handleError(response))
        }
    }.onErrorReturn {
        // Sits after map, so exceptions from the network call and from mapToDomain alike become a
        // Result.error value, and subscribers see an emitted error result rather than onError.
        Result.error(errorHandler.handleError(it))
    }

    /**
     * The optional description goes through the same any-author mapper as the messages, and null
     * stays null in the request.
     */
    override fun summarizeChat(
        chatId: Long,
        chatHash: String?,
        title: String,
        chatDescription: MessageForSummary?,
        messages: List<MessageForSummary>,
    ): Observable<Result<AiSummary>> = aiSummaryApi.summarizeChat(
        request = AiChatMessagesSummaryRequest(
            chatId = chatId,
            chatHash = chatHash,
            chatTitle = title,
            chatDescription = chatDescription?.mapAnyAuthorMessageToRequest(),
            messages = messages.map { it.mapAnyAuthorMessageToRequest() }
        )
    ).map { response ->
        val data = response.parsePayloadOrToNull()
        // Same branching as summarizeChannel: a decoded payload gives success, anything else is
        // passed to the Firebase handler.
        if (data != null) {
            Result.success<AiSummary>(data.mapToDomain())
        } else {
            Result.error(firebaseErrorHandler.handleError(response))
        }
    }.onErrorReturn {
        Result.error(errorHandler.handleError(it))
    }

    override fun summarizeUserDialog(
        title: String,
        messages: List<MessageForSummary>,
    ): Observable<Result<AiSummary>> {
        // Read once and handed to every message's mapping, so all messages in the request are
        // mapped against the same account.
        val selectedAccountId = telegramGateway.selectedAccountId
        return aiSummaryApi.summarizeUserDialog(
            request = AiUserDialogMessagesSummaryRequest(
                chatTitle = title,
                messages = messages.map { it.mapUserDialogMessageToRequest(selectedAccountId) }
            )
        ).map { response ->
            val data = response.parsePayloadOrToNull()
            if (data != null) {
                Result.success<AiSummary>(data.mapToDomain())
            } else {
                Result.error(firebaseErrorHandler.handleError(response))
            }
        }.onErrorReturn {
            Result.error(errorHandler.handleError(it))
        }
    }

    /**
     * A null messagesCount is stored as -1; getLastCachedSummary turns -1 back into null.
     */
    override fun cacheLastSummary(
        dialogId: Long,
        summaryText: String,
        lastSummarizedMessageId: Int,
        lastSummarizedMessageGroupId: Long,
        messagesCount: Int?,
    ): Completable = aiMultipleMessagesSummariesDao.rxInsert(
        MessagesSummaryDbEntity(
            userId = telegramGateway.selectedAccountId,
            dialogId = dialogId,
            lastSummarizedMessageId = lastSummarizedMessageId,
            lastSummarizedMessageGroupId = lastSummarizedMessageGroupId,
            messagesCount = messagesCount ?: -1,
            text = summaryText
        )
    )

    /**
     * Maybe.map leaves an empty result empty, so a dialog with no stored row gives no
     * DialogLastAiSummary. A stored count of -1 reads back as null.
     */
    override fun getLastCachedSummary(dialogId: Long): Maybe<DialogLastAiSummary> = aiMultipleMessagesSummariesDao.getSummary(
        telegramGateway.selectedAccountId,
        dialogId
    ).map { dbSummary ->
        DialogLastAiSummary(
            message = dbSummary.text,
            lastSummarizedMessageId = dbSummary.lastSummarizedMessageId,
            lastSummarizedMessageGroupId = dbSummary.lastSummarizedMessageGroupId,
            messagesCount = dbSummary.messagesCount.takeIf { it != -1 }
        )
    }

    /**
     * Delete failures are swallowed, so callers always see completion.
     */
    override fun deleteLastCachedSummary(dialogId: Long): Completable = aiMultipleMessagesSummariesDao.deleteSummary(
        userId = telegramGateway.selectedAccountId,
        dialogId = dialogId
    ).onErrorComplete()

    // Uses the cached summary while the message hash matches, otherwise asks the API and caches the answer
    override fun summarizeMessage(
        context: String,
        dialogId: Long,
        message: MessageForSummary,
    ): Observable<Result<AiSummary>> = Observable.fromCallable { computeMessageHash(message) }
        .flatMap { messageHash ->
            aiSingleMessageSummariesDao.getSummary(telegramGateway.selectedAccountId, dialogId, message.id)
                .toObservable()
                .map {
                    // error() throws IllegalStateException; the onErrorReturn below turns it, or
                    // any lookup failure, into Result.error, and that error result is what sends
                    // the request to the API.
                    if (it.messageHash != messageHash) {
                        error("Message hash mismatch, need remote call")
                    } else {
                        // Cached hits carry only the text; the other two AiSummary fields are
                        // fixed at 0f and false.
                        AiSummary(it.summarizedText, 0f, false)
                    }
                }
                .map { dbSummary -> Result.success(dbSummary) }
                .onErrorReturn { e -> Result.error(ErrorModel(ApiErrorHandler.ErrorStatus.BAD_RESPONSE, e)) }
                .flatMap { result ->
                    when (result) {
                        is Result.Success -> Observable.just(result)
                        is Result.Error -> {
                            // The context argument is sent as authorName next to the message.
                            aiSummaryApi.summarizeMessage(
                                request = AiSingleMessageSummaryRequest(
                                    authorName = context,
                                    message = message.mapAnyAuthorMessageToRequest()
                                )
                            ).flatMap { response ->
                                val data = response.parsePayloadOrToNull()
                                if (data != null) {
                                    // Stores the hash computed before the lookup, so the next call
                                    // with unchanged content hits the cache. The insert runs on
                                    // the io scheduler, and an insert failure is ignored so the
                                    // fetched summary is still emitted.
                                    data.mapToDomain().let { summary ->
                                        aiSingleMessageSummariesDao.rxInsert(
                                            SingleMessageSummaryDbEntity(
                                                userId = telegramGateway.selectedAccountId,
                                                dialogId = dialogId,
                                                messageId = message.id,
                                                messageHash = messageHash,
                                                summarizedText = summary.message
                                            )
                                        ).subscribeOn(schedulersProvider.io())
                                            .onErrorComplete()
                                            .andThen(Observable.just(summary))
                                            .map { Result.success(it) }
                                    }
                                } else {
                                    // An unsuccessful or undecodable response is emitted as an
                                    // error result and nothing is cached.
                                    Observable.just(Result.error(firebaseErrorHandler.handleError(response)))
                                }
                            }.onErrorReturn { Result.error(errorHandler.handleError(it)) }
                        }

                        else -> Observable.empty()
                    }
                }
        }

    // Parses a successful response payload, null when unsuccessful, empty or unparsable
    private fun ApiBaseResponse<*>.parsePayloadOrToNull(): AiSummaryResponse? {
        // Decodes with the shared Json instance, so configuration such as unknown-key handling
        // follows JsonHelper.
        val globalJson = JsonHelper.globalJson
        return try {
            // A response not marked successful gives null at once, without reading the payload.
            if (isSuccess) {
                // The nullable serializer lets a JSON null payload decode to null instead of
                // throwing.
                payload?.let { globalJson.decodeFromJsonElement(AiSummaryResponse.serializer().nullable, it) }
            } else {
                null
            }
        } catch (e: Exception) {
            // Decoding exceptions are logged and swallowed, so a malformed payload follows the
            // same Firebase-handler branch as a failed response.
            e.timberErr()
            null
        }
    }

    // MurmurHash3 of text and attachments, used to detect stale cached summaries
    @OptIn(ExperimentalStdlibApi::class)
    private fun computeMessageHash(message: MessageForSummary): String {
        // Null attachments count as an empty list, and the NUL separator sits between the text and
        // the joined attachments so that text ending in attachment-like content is kept apart from
        // real attachments.
        val bytes = (message.text + '\u0000' + (message.attachments ?: emptyList()).joinBySpacedComma())
            .toByteArray(Charsets.UTF_8)
        // Going through toUInt formats the 32-bit hash as unsigned, zero-padded hex: a hash of -1
        // gives "ffffffff" and 255 gives "000000ff", never a minus sign.
        return MurmurHash3.hash32x86(bytes).toUInt().toHexString()
    }
}
