/*
 * Runs the chat screen's extra features as a Moxy presenter: to-do tasks and reminders,
 * voice-to-text, text and realtime translation, text-to-speech, multi-reply text, hints, bot ad
 * hiding, and bookmark data for the bookmarks chat. Most actions start an Rx chain on an
 * interactor or helper, switch to the UI scheduler and report to ChatView through viewState, with
 * each subscription registered through autoDispose. onFirstViewAttach does the one-time setup,
 * including the bookmark batching pipeline. Bookmark loading shares two concurrent maps between
 * requestBookmarksLoadWithMessages, which fills them, and that pipeline, which drains them. The
 * chat's peerType and dialogId come from the delegated ChatContext.
 */
package com.dalsaLix.ui.chat

import com.dalsaLix.common.IdFabric.CustomType
import com.dalsaLix.fork.enums.ForkPremiumFeatureData
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.manager.RecognitionManager
import com.dalsaLix.manager.chat.ChatContext
import com.dalsaLix.manager.chat.ChatContextManager
import com.dalsaLix.manager.multireply.MultiReplyInteractor
import com.dalsaLix.mapper.translation.mapToUI
import com.dalsaLix.model.premium.ForkPremiumFeatureLimit
import com.dalsaLix.model.todo.toggleStatus
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.network.model.error.firebase.AiErrorStatus
import com.dalsaLix.storage.data.network.model.error.firebase.ErrorStatus
import com.dalsaLix.storage.data.network.model.error.firebase.ForkPremiumErrorStatus
import com.dalsaLix.storage.data.network.model.error.firebase.TTSErrorStatus
import com.dalsaLix.storage.data.utils.extentions.generateUuid
import com.dalsaLix.storage.data.utils.extentions.unsafeLazy
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.interactor.firebase.RemoteConfigInteractor
import com.dalsaLix.storage.domain.interactor.google.RecognitionInteractor
import com.dalsaLix.storage.domain.interactor.todo.ToDoInteractor
import com.dalsaLix.storage.domain.interactor.translate.TranslationInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.model.chat.PeerType
import com.dalsaLix.storage.domain.model.common.Hint
import com.dalsaLix.storage.domain.model.todo.ToDoTask
import com.dalsaLix.storage.domain.model.todo.ToDoTaskReminder
import com.dalsaLix.storage.domain.model.todo.ToDoTaskStatus
import com.dalsaLix.storage.domain.model.tts.TextToSpeechProviderSource
import com.dalsaLix.storage.domain.storage.AppConfigPreferenceHelper
import com.dalsaLix.storage.domain.storage.HintsPreferenceHelper
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.ui.base.mvp.base.BasePresenter
import com.dalsaLix.ui.tts.SpeechLimitLengthExceededException
import com.dalsaLix.utils.audio.extractAudioTrack
import com.dalsaLix.utils.extentions.common.removeEmojis
import com.dalsaLix.utils.extentions.rx.subscribeWithErrorHandle
import com.dalsaLix.utils.extentions.rx.withLoadingDialog
import com.dalsaLix.utils.formatter.HtmlTextFormatter
import com.dalsaLix.utils.helper.BookmarksHelper
import com.dalsaLix.utils.helper.ForkPremiumHelper
import com.dalsaLix.utils.helper.ToDoHelper
import com.dalsaLix.utils.helper.premium.ForkPremiumLimitsHolder
import com.dalsaLix.utils.helper.tts.TextToSpeechHelper

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import java.io.File
import java.text.Collator
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import moxy.InjectViewState

import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.MediaController
import org.telegram.messenger.MessageObject
import org.telegram.messenger.R
import org.telegram.tgnet.TLRPC

/**
 * Moxy presenter for ChatView whose peerType and dialogId come from the ChatContext it delegates
 * to, so every check below that reads them depends on the chat context manager passed in at
 * construction.
 */
@InjectViewState
class ChatPresenter(
    chatContextManager: ChatContextManager,
    private val appConfigPreference: AppConfigPreferenceHelper,
    private val hintsPreferenceHelper: HintsPreferenceHelper,
    private val multiReplyInteractor: MultiReplyInteractor,
    private val preferenceHelper: PreferenceHelper,
    private val recognitionInteractor: RecognitionInteractor,
    private val remoteConfigInteractor: RemoteConfigInteractor,
    val resourceManager: ResourceManager,
    private val schedulersProvider: SchedulersProvider,
    private val telegramGateway: TelegramGateway,
    private val toDoInteractor: ToDoInteractor,
    private val translationInteractor: TranslationInteractor
) : BasePresenter<ChatView>(), ChatContext by chatContextManager {

    /**
     * Reads the shared ForkPremiumLimitsHolder on every access instead of caching, so a value
     * stored later by loadVoiceToTextConfigs is seen at once.
     */
    val voiceToTextLimitsSeconds: ForkPremiumFeatureLimit
        get() = ForkPremiumLimitsHolder.voiceToTextLimitSeconds

    /**
     * Carries one item per requestBookmarksLoadWithMessages call: the query index paired with that
     * call's message ids. A PublishSubject keeps nothing for late subscribers, so items emitted
     * before setupBookmarksLoadingOptimization subscribes are never delivered.
     */
    private val bookmarksLoadSubject = PublishSubject.create<Pair<Int, List<Int>>>()
    /**
     * Message objects waiting for bookmark data, keyed by message id. A later request for the same
     * id replaces the earlier object, and the pipeline removes each entry as it handles it. The
     * map is written by requestBookmarksLoadWithMessages and drained on the io scheduler, hence
     * the concurrent map.
     */
    private val pendingBookmarkMessages = ConcurrentHashMap<Int, MessageObject>()
    /**
     * Query load index for each pending message id, removed at grouping time; ids with no entry
     * end up under Int.MIN_VALUE.
     */
    private val messageQueryIndexMap = ConcurrentHashMap<Int, Int>()
    /**
     * Computed once, on first use, so peerType and dialogId must already be set in the chat
     * context by then. The bookmarks chat is a CHAT peer whose dialog id is the negated
     * BookmarksHelper.chatId.
     */
    private val isBookmarksChatLazy = unsafeLazy { peerType == PeerType.CHAT && dialogId == -BookmarksHelper.chatId }

    private val isBookmarksChat: Boolean
        get() = isBookmarksChatLazy.value

    /**
     * Builds the batching pipeline once, from onFirstViewAttach, and only for the bookmarks chat.
     * A buffer closes after 300 ms or 100 requests, whichever comes first, and empty buffers from
     * quiet periods are dropped. Example: requests (5,[1,2]), (5,[2,3]) and (6,[4]) within 300 ms
     * become one load for ids [1,2,3,4].
     */
    private fun setupBookmarksLoadingOptimization() {
        if (!isBookmarksChat) return

        // Requests are collected into batches so bookmarks are loaded for many messages at once
        bookmarksLoadSubject
            .buffer(300, TimeUnit.MILLISECONDS, schedulersProvider.computation(), 100)
            .observeOn(schedulersProvider.io())
            .filter { it.isNotEmpty() }
            .map { batches ->
                val allMessageIds = mutableListOf<Int>()
                batches.forEach { pair -> allMessageIds.addAll(pair.second) }
                // distinct keeps first-seen order, so an id asked for twice in one window is
                // loaded only once.
                allMessageIds.distinct()
            }
            .flatMapSingle { messageIds ->
                BookmarksHelper.loadBookmarksForMessages(messageIds).map { bookmarkDataMap ->
                    val updatedMessages = mutableListOf<MessageObject>()
                    // Only ids still pending are applied; an id already taken by an earlier batch
                    // gives null from remove and is skipped.
                    messageIds.forEach { messageId ->
                        pendingBookmarkMessages.remove(messageId)?.let { messageObject ->
                            messageObject.isBookmarksChat = true
                            val fwdInfo = messageObject.messageOwner?.fwd_from
                            // Saved-from fields are filled only for forwarded messages that have a
                            // bookmark entry; other messages pass on with only the flag above
                            // changed.
                            if (fwdInfo != null) {
                                val bookmarkData = bookmarkDataMap[messageId]
                                if (bookmarkData != null) {
                                    messageObject.isSaveFromOriginalSet = true
                                    fwdInfo.saved_from_peer = bookmarkData.originalPeerId
                                    fwdInfo.saved_from_id = bookmarkData.originalSenderId
                                    fwdInfo.saved_from_msg_id = bookmarkData.originalMessageId
                                    // The layout is regenerated only when the forward fields were
                                    // rewritten; messages left unchanged keep their current
                                    // layout.
                                    messageObject.generateLayout(null)
                                }
                            }
                            updatedMessages.add(messageObject)
                        }
                    }
                    // Groups the updated messages by the query index recorded for each one,
                    // removing that index entry. In the example above, messages 1 to 3 map to key
                    // 5 and message 4 to key 6; a message whose index entry is already gone lands
                    // under Int.MIN_VALUE.
                    updatedMessages.groupBy { message -> messageQueryIndexMap.remove(message.id) ?: Int.MIN_VALUE }
                }
            }
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle { viewState.onBookmarksLoaded(it) }
            .autoDispose()
    }

    /**
     * Expects a task that already holds the target status (onChangeStatusTask passes the toggled
     * task), and the backend call is chosen from that status. The analytics old status is found by
     * toggling back, so a task now DONE is reported as IN_PROGRESS to DONE.
     */
    fun changeTaskStatus(task: ToDoTask) {
        getChangeTaskStatusObservable(task)
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle(viewState) {
                AnalyticsManager.trackEvent(AnalyticsEvent.TaskStatusChanged(
                    source = AnalyticsEvent.TasksSource.CHAT,
                    oldStatus = task.toggleStatus().status.name,
                    newStatus = task.status.name
                ))
                // The toast follows the new status: completed gives the done text, anything else
                // the undone text.
                viewState.showInfoBulletin(
                    resourceManager.getString(
                        if (task.status.isCompleted()) R.string.todo_task_marked_as_done_toast else R.string.todo_task_marked_as_undone_toast
                    )
                )
            }
            .autoDispose(ToDoHelper.subscriptions)
    }

    /**
     * Covers both statuses: DONE checks the task and IN_PROGRESS unchecks it, each through a
     * single-id list.
     */
    private fun getChangeTaskStatusObservable(task: ToDoTask): Observable<*> = when (task.status) {
        ToDoTaskStatus.DONE -> toDoInteractor.checkTasks(listOf(task.id))
        ToDoTaskStatus.IN_PROGRESS -> toDoInteractor.uncheckTasks(listOf(task.id))
    }

    /**
     * Results and errors go to two separate handler objects. The result handler also receives this
     * presenter and the original task.
     */
    fun createTask(task: ToDoTask) {
        toDoInteractor.createTask(task)
            .observeOn(schedulersProvider.ui())
            // the bulletin gets the backend's task, with its id
            .subscribeWithErrorHandle(ChatPresenterCreateTaskResultHandler(task, this), ChatPresenterCreateTaskErrorHandler(viewState))
            .autoDispose()
    }

    /**
     * Deletes right away. Analytics and the toast run on success, and errors reach the viewState
     * error handler.
     */
    fun deleteTask(task: ToDoTask) {
        toDoInteractor.removeTasks(listOf(task.id))
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle(viewState) {
                AnalyticsManager.trackEvent(AnalyticsEvent.TaskDeleted(
                    source = AnalyticsEvent.TasksSource.CHAT,
                    status = task.status.name
                ))
                viewState.showInfoBulletin(resourceManager.getString(R.string.todo_task_deleted_toast))
            }
            .autoDispose(ToDoHelper.subscriptions)
    }

    /**
     * The current app language is read once and used twice: mapToUI uses it for each language
     * entry and the collator uses it for ordering. A Result.Error shows a toast; any other
     * non-success Result is ignored.
     */
    fun loadTextTranslateLanguages() {
        val currentLanguage = telegramGateway.getCurrentLanguage()

        translationInteractor.getTranslationLanguages()
            .observeOn(schedulersProvider.ui())
            .withLoadingDialog(viewState)
            .subscribeWithErrorHandle(viewState) { result ->
                when (result) {
                    is Result.Success -> {
                        val mappedLanguages = result.data.map { it.mapToUI(currentLanguage) }
                        // Languages are sorted by the rules of the current app language
                        val collator = Collator.getInstance(Locale(currentLanguage))
                        // Collator ordering is locale-aware, so for German, letters such as Ä sort
                        // next to A rather than after Z as plain code-point order would put them.
                        // The view receives a mutable list.
                        viewState.onLanguagesLoaded(
                            mappedLanguages.sortedWith(compareBy(collator) { it.title }).toMutableList()
                        )
                    }
                    is Result.Error -> viewState.showErrorToast<Any?>(result, resourceManager)
                    else -> Unit
                }
            }
            .autoDispose()
    }

    /**
     * File reading and, for round videos, audio extraction run synchronously on the calling thread
     * before any request is made; only the recognition call is asynchronous.
     */
    fun processVoiceToText(messageObject: MessageObject, file: File) {
        // Round videos carry video, so their audio track is extracted into a uniquely named .m4a
        // in the cache directory, read into memory, and the temporary file is deleted. Voice
        // messages are read as they are.
        val audioBytes = if (messageObject.isRoundVideo) {
            val inputPath = file.absolutePath
            val outputPath =
                File(AndroidUtilities.getCacheDir(), "${generateUuid()}.m4a").absolutePath
            val extractedFile = extractAudioTrack(inputPath, outputPath)
            extractedFile.readBytes().also {
                extractedFile.delete()
            }
        } else {
            file.readBytes()
        }

        AnalyticsManager.trackEvent(
            AnalyticsEvent.VoiceToTextStartTranscribeMessage(
                isVideoNote = messageObject.isRoundVideo,
                duration = messageObject.duration.toInt()
            )
        )
        // Recognition uses the language code held by RecognitionManager. The one-minute timeout
        // runs on the computation scheduler and, if reached, fails the stream, which goes to the
        // viewState error handler instead of the Result branches below.
        recognitionInteractor.getVoiceText(audioBytes, RecognitionManager.voiceToTextLangCode)
            .timeout(1, TimeUnit.MINUTES, schedulersProvider.computation())
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle(viewState) {
                if (it is Result.Success) {
                    viewState.onVoiceToTextCompleted(messageObject, it.data)
                } else if (it is Result.Error) {
                    // Each known status gets its own dialog; any other status falls back to an
                    // error bulletin built from the result.
                    when (it.error.status) {
                        ErrorStatus.UNAUTHORIZED -> viewState.showAppUpdateDialog()
                        ForkPremiumErrorStatus.PREMIUM_SUBSCRIPTION_REQUIRED -> viewState.showForkPremiumRequired(
                            ForkPremiumFeatureData.VOICE_TO_TEXT
                        )
                        ErrorStatus.VOICE_TO_TEXT_AUDIO_TOO_LONG -> viewState.showPremiumRequired(8)
                        AiErrorStatus.ERR_QUOTA_LIMIT_EXCEEDED -> viewState.showLimitReachedDialog(
                            CustomType.VOICE_TO_TEXT_REQUESTS_LIMIT
                        )
                        else -> viewState.showErrorBulletin(it, resourceManager)
                    }
                    // Every Result.Error ends with a null result for this message, after whichever
                    // dialog was shown; a success passes the recognised text instead.
                    viewState.onVoiceToTextCompleted(messageObject, null)
                }
            }
            .autoDispose()
    }

    /**
     * Turns the message text and its entities into tagged markup, translates that, then parses the
     * tags back into entities so that formatting survives translation. The markup conversion runs
     * on the io scheduler.
     */
    fun realTimeTranslateMessage(
        messageObject: MessageObject,
        targetLanguage: String,
        keepReply: Boolean
    ) {
        Observable.fromCallable {
            with(messageObject.messageOwner) {
                HtmlTextFormatter.applyTagsToFormattedText(entities, message)
            }
        }.flatMap {
            val sourceLang = with(messageObject.messageOwner) {
                // "und" is the standard code for an undetermined language. It is replaced by null,
                // so no source language is sent.
                if (originalLanguage == "und") null else originalLanguage
            }
            // Stream errors, including failures in the markup step, go to the extra handler, which
            // cancels this message's translation.
            translationInteractor.translateRealtime(it, sourceLang, targetLanguage)
        }.subscribeOn(schedulersProvider.io())
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle(viewState, { viewState.cancelMessageTranslation(messageObject) }) {
                // A failure while extracting entities is logged and the translation is cancelled.
                if (it is Result.Success) try {
                    val (textWithoutTag, extractedTags) = HtmlTextFormatter.extractEntities(it.data.translation)
                    viewState.showMessageTranslation(
                        with(messageObject.messageOwner) {
                            // The translation and target language are written onto the message
                            // owner before the same MessageObject is passed to the view.
                            translatedText =
                                TLRPC.TL_textWithEntities().apply {
                                    this.text = textWithoutTag
                                    this.entities = extractedTags
                                }
                            translatedToLanguage = targetLanguage
                            messageObject
                        },
                        keepReply
                    )
                } catch (ex: Exception) {
                    ex.timberErr()
                    viewState.cancelMessageTranslation(messageObject)
                } else if (it is Result.Error) {
                    viewState.cancelMessageTranslation(messageObject)
                    // Only the premium-required status opens the premium screen; any other error
                    // shows a toast. In both cases the translation is cancelled first.
                    if (it.error.status == ForkPremiumErrorStatus.PREMIUM_SUBSCRIPTION_REQUIRED) {
                        viewState.showForkPremiumRequired(ForkPremiumFeatureData.REALTIME_TRANSLATION)
                    } else {
                        viewState.showErrorToast(it, resourceManager)
                    }
                }
            }
            .autoDispose()
    }

    fun remindMessage(
        description: CharSequence,
        zonedDateTime: ZonedDateTime,
        remindValue: Int,
        reminderUnit: ChronoUnit
    ) {
        // Builds an in-progress task with the reminder title and the description converted to
        // HTML. Only the date and local time fields of zonedDateTime are stored, not the zone. The
        // task is tied to the selected account through its id as a string.
        val task = ToDoTask(
            ToDoTaskStatus.IN_PROGRESS,
            "",
            forkString(R.string.todo_task_create_reminder_task_name),
            HtmlTextFormatter.mapFormattedTextToHtml(description),
            zonedDateTime.toLocalDate(),
            zonedDateTime.toLocalTime(),
            null,
            ToDoTaskReminder(remindValue, reminderUnit, true),
            telegramGateway.getSelectedAccountId().toString()
        )

        // Only success is handled: analytics, then a creation bulletin with the task the backend
        // returned. A Result.Error shows nothing here.
        toDoInteractor.createTask(task)
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle { result ->
                if (result is Result.Success) {
                    AnalyticsManager.trackEvent(AnalyticsEvent.ReminderCreated(source = AnalyticsEvent.TasksSource.REMINDER))
                    viewState.showTaskCreationBulletin(result.data)
                }
            }
            .autoDispose()
    }

    /**
     * Success and error each show a bulletin; other Result variants are ignored.
     */
    fun saveEditedTask(editedTask: ToDoTask) {
        toDoInteractor.updateTask(editedTask)
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle(viewState) { result ->
                when (result) {
                    is Result.Success -> viewState.showInfoBulletin(resourceManager.getString(R.string.todo_update_task_success_message))
                    is Result.Error -> viewState.showErrorBulletin(result, resourceManager)
                    else -> Unit
                }
            }
            .autoDispose()
    }

    /**
     * Fetches the free voice-to-text limit only while the shared holder has none. On success the
     * fetched number is passed as both ForkPremiumFeatureLimit arguments. A failure leaves the
     * holder unset, so the next first attach tries again.
     */
    private fun loadVoiceToTextConfigs() {
        if (voiceToTextLimitsSeconds.isSet) return

        remoteConfigInteractor.getLong("voice_to_text_free_limit_seconds")
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle { result ->
                if (result is Result.Success) {
                    ForkPremiumLimitsHolder.voiceToTextLimitSeconds = ForkPremiumFeatureLimit(result.data, result.data)
                }
            }
            .autoDispose()
    }

    fun prepareMultiReply(
        messages: List<MessageObject>,
        chat: TLRPC.Chat
    ) {
        // The Single is turned into an Observable so the same subscription helpers apply. Only
        // success reaches the view; errors go through the viewState handler.
        multiReplyInteractor.getMultiReplyText(messages, chat).toObservable()
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle(viewState) { result ->
                when (result) {
                    is Result.Success -> viewState.onMultiReplyTextPrepared(result.data)
                    else -> Unit
                }
            }
            .autoDispose()
    }

    /**
     * Forwards straight to the view; nothing is loaded here.
     */
    fun openTask(task: ToDoTask) {
        viewState.openTaskEditor(task)
    }

    /**
     * Toggles first, then branches. Completing a task shows a bulletin with the toggled task and
     * -1 and sends nothing to the backend here, while reopening a task calls changeTaskStatus at
     * once.
     */
    fun onChangeStatusTask(task: ToDoTask) {
        val updatedTask = task.toggleStatus()
        if (updatedTask.status.isCompleted()) {
            viewState.showTaskStatusChangedBulletin(
                forkString(R.string.todo_task_completed_toast),
                updatedTask,
                -1
            )
        } else {
            changeTaskStatus(updatedTask)
        }
    }

    /**
     * Only hides the bulletin, passing true; no backend call is made.
     */
    fun undoTaskStatusChanging(task: ToDoTask) {
        viewState.hideBulletin(true)
    }

    /**
     * Like undoTaskStatusChanging, only hides the bulletin and makes no backend call.
     */
    fun undoDeleteTask(task: ToDoTask) {
        viewState.hideBulletin(true)
    }

    /**
     * Deletes nothing itself; it only shows an undo bulletin carrying the task.
     */
    fun onDeleteTask(task: ToDoTask) {
        viewState.showUndoBulletinForDeletingTask(
            forkString(R.string.todo_task_deleted_toast),
            task
        )
    }

    /**
     * Registers each message and its query index before emitting, so the pipeline finds them when
     * the batch arrives. Re-requesting an id before its batch runs replaces both the stored object
     * and its index.
     */
    fun requestBookmarksLoadWithMessages(messages: List<MessageObject>, queryLoadIndex: Int) {
        val messageIds = messages.map { messageObject ->
            val id = messageObject.id
            pendingBookmarkMessages[id] = messageObject
            messageQueryIndexMap[id] = queryLoadIndex
            id
        }
        bookmarksLoadSubject.onNext(Pair(queryLoadIndex, messageIds))
    }

    fun onBookmarkMessageHintShown() {
        // Records the hint in preferences; checkBookmarkMessageHint asks the same helper whether
        // to show it.
        hintsPreferenceHelper.onHintShown(Hint.BookmarkMessage)
    }

    /**
     * In-memory guard for this presenter. Once set, later checks skip the hint whatever the
     * preference helper reports.
     */
    private var isActionModeOptionsHintShown = false

    fun checkActionModeOptionsHint() {
        if (!isActionModeOptionsHintShown && hintsPreferenceHelper.shouldShowHint(Hint.ChatActionModeOptions)) {
            viewState.showActionModeOptionsHint()
        }
    }

    fun onActionModeOptionsHintShown() {
        isActionModeOptionsHintShown = true
        hintsPreferenceHelper.onHintShown(Hint.ChatActionModeOptions)
    }

    /**
     * Shows a loader on the message and asks TextToSpeechHelper for audio of the text with emojis
     * removed. The callback hides the loader first, then branches on the result and on the
     * provider that produced it.
     */
    fun onListen(selectedObject: MessageObject, text: String) {
        TextToSpeechHelper.textToSpeechLogger.d { "onListen() start | text.length: ${text.length}" }

        AnalyticsManager.trackEvent(AnalyticsEvent.TTSMenuOptionClicked)
        viewState.showSingleMessageLoader(selectedObject.id)

        TextToSpeechHelper.listenMessage(text.removeEmojis()) { result, provider ->
            TextToSpeechHelper.textToSpeechLogger.d { "onListen | result: $result" }
            viewState.hideSingleMessageLoader(selectedObject.id)
            when (result) {
                is Result.Success -> {
                    TextToSpeechHelper.textToSpeechLogger.d {
                        "onListen() success | provider: $provider, isCached: ${result.data.isCached}"
                    }
                    // Generation analytics are sent only for freshly generated audio, and provider
                    // is asserted non-null with !! at this point.
                    if (!result.data.isCached) {
                        AnalyticsManager.trackEvent(
                            AnalyticsEvent.TTSAudioGenerated(
                                AnalyticsEvent.TTSAudioGenerated.Source.mapToAnalytics(provider!!)
                            )
                        )
                    }

                    // Current playback is cleaned up before the message plays with its attached
                    // speech file; this happens for cached and fresh audio alike.
                    selectedObject.speechFromTextFile = result.data.file
                    MediaController.getInstance().cleanupPlayer(true, true)
                    MediaController.getInstance().playMessage(selectedObject, false, true)

                    // Cached audio stops here: it plays, but no bulletin is shown.
                    if (result.data.isCached) return@listenMessage
                    // OPEN_AI always gets the premium-worded success bulletin with a settings
                    // action. BUILT_IN gets that bulletin only for premium users; other users get
                    // an unlock prompt.
                    when (provider) {
                        TextToSpeechProviderSource.OPEN_AI -> {
                            viewState.showSuccessTextToVoiceBulletin(
                                message = forkString(R.string.text_to_voice_success_toast_with_premium),
                                actionMessage = forkString(R.string.common_settings)
                            )
                        }

                        TextToSpeechProviderSource.BUILT_IN -> {
                            if (ForkPremiumHelper.isPremium()) {
                                viewState.showSuccessTextToVoiceBulletin(
                                    message = forkString(R.string.text_to_voice_success_toast_with_premium),
                                    actionMessage = forkString(R.string.common_settings)
                                )
                            } else {
                                viewState.showInfoBulletinWithPremiumUnlock(
                                    premiumFeatureData = ForkPremiumFeatureData.TEXT_TO_VOICE,
                                    messageResId = R.string.text_to_voice_success_toast_without_premium
                                )
                            }
                        }

                        else -> Unit // other providers: nothing is shown
                    }
                }

                is Result.Error -> {
                    TextToSpeechHelper.textToSpeechLogger.d {
                        "onListen() error | provider: $provider, error: ${result.error}"
                    }
                    // Analytics uses the underlying throwable's message when there is one and
                    // falls back to the error's own message.
                    AnalyticsManager.trackEvent(
                        AnalyticsEvent.TTSAudioGenerateError(
                            result.error.code,
                            with(result.error) {
                                originThrowable?.message ?: errorMessage
                            }
                        )
                    )
                    when (provider) {
                        TextToSpeechProviderSource.OPEN_AI -> {
                            // Example: an empty message, or one equal to the generic
                            // unexpected-error text, becomes the text-to-voice error text; any
                            // other message is kept as is.
                            val errorMessage = with(result.error) {
                                getMessage(resourceManager).ifEmpty {
                                    forkString(R.string.text_to_voice_error_toast)
                                }
                            }.let {
                                when {
                                    it == forkString(R.string.common_error_unexpected) -> forkString(
                                        R.string.text_to_voice_error_toast
                                    )
                                    else -> it
                                }
                            }

                            // Daily, monthly and quota overuse share the limit dialog; every other
                            // status shows a bulletin with the message built above.
                            when (result.error.status) {
                                TTSErrorStatus.ERR_TTS_DAILY_OVERUSED,
                                TTSErrorStatus.ERR_TTS_MONTHLY_OVERUSED,
                                AiErrorStatus.ERR_QUOTA_LIMIT_EXCEEDED,
                                -> viewState.showLimitReachedDialog(CustomType.TEXT_TO_SPEECH_REQUESTS_LIMIT)
                                else -> viewState.showErrorBulletin(message = errorMessage)
                            }
                        }

                        TextToSpeechProviderSource.BUILT_IN -> {
                            // A length-limit failure includes the provider's maximum length,
                            // formatted into a premium or non-premium text. Every other failure
                            // gets a generic text chosen by premium status.
                            val errorMessage = with(result.error) {
                                when (val throwable = originThrowable) {
                                    is SpeechLimitLengthExceededException -> resourceManager.getString(
                                        if (ForkPremiumHelper.isPremium()) R.string.text_to_speech_default_provider_max_length_error_with_premium
                                        else R.string.text_to_speech_default_provider_max_length_error_without_premium,
                                        throwable.maxLength
                                    )

                                    else -> when {
                                        ForkPremiumHelper.isPremium() -> forkString(
                                            R.string.text_to_speech_default_provider_with_premium_generic_error
                                        )

                                        else -> forkString(R.string.text_to_speech_default_provider_generic_error)
                                    }
                                }
                            }

                            // Premium users get the error bulletin with a settings action; other
                            // users get it with a premium unlock offer.
                            if (ForkPremiumHelper.isPremium()) viewState.showErrorTextToVoiceBulletin(
                                message = errorMessage,
                                actionMessage = forkString(R.string.common_settings)
                            ) else viewState.showErrorBulletinWithPremiumUnlock(
                                premiumFeatureData = ForkPremiumFeatureData.TEXT_TO_VOICE,
                                message = errorMessage
                            )
                        }

                        else -> Unit // other providers: nothing is shown
                    }
                }
                else -> Unit
            }
        }
    }

    /**
     * The bookmarks intro is checked only after the open animation ends, not at first attach.
     */
    fun onOpenTransitionAnimationEnd() {
        checkBookmarksIntroDialog()
    }

    /**
     * Runs once per presenter. The bookmarks pipeline must be subscribed before the view requests
     * bookmarks, because the subject does not replay earlier requests.
     */
    override fun onFirstViewAttach() {
        loadVoiceToTextConfigs()
        checkBotAdViewHiding()
        checkBookmarkMessageHint()
        setupBookmarksLoadingOptimization()
    }

    /**
     * Only channels qualify, and only while the bookmark message button is enabled and the hint is
     * still due.
     */
    private fun checkBookmarkMessageHint() {
        if (peerType == PeerType.CHANNEL && BookmarksHelper.isMessageButtonEnabled
            && hintsPreferenceHelper.shouldShowHint(Hint.BookmarkMessage)
        ) viewState.prepareBookmarkMessageHintShow()
    }

    private fun checkBookmarksIntroDialog() {
        // Shown only in the bookmarks chat while the preference says the intro was not shown; this
        // method never sets that flag itself.
        if (isBookmarksChat && !preferenceHelper.isBookmarksIntroShown) viewState.showBookmarksIntroDialog()
    }

    /**
     * Only USER peers are checked. The dialog id is looked up in two separate lists, so a bot can
     * have both kinds of ad hidden.
     */
    private fun checkBotAdViewHiding() {
        if (peerType == PeerType.USER) {
            val telegramAdsHiddenBotIds = appConfigPreference.telegramAdsHiddenBotIds
            if (telegramAdsHiddenBotIds.contains(dialogId)) {
                viewState.setBotAdHidden()
            }

            val forkAdsHiddenBotIds = appConfigPreference.forkAdsHiddenBotIds
            if (forkAdsHiddenBotIds.contains(dialogId)) {
                viewState.setForkBotAdHidden()
            }
        }
    }
}
