/*
 * Drives two AI features for one open chat, message summaries and an in-chat AI assistant dialog,
 * and reports every outcome to the view through viewState. A summary either goes straight from a
 * selection to the summary interactor, or it first pages unread history through
 * messagesController.loadMessages and collects the pages that arrive as NotificationCenter events,
 * matched to their flow by class guid, before every MessageObject is mapped to MessageForSummary.
 * The assistant keeps a local list of chat items, starts a remote chat on its first request, polls
 * each answer until it reaches a final status and rerenders the list after every change. The
 * summary and history-loading flows share one notification observer, counted so that the first
 * active flow adds it and the last one removes it. Rx work is tied to the presenter through
 * autoDispose, or through held disposables that onDestroy disposes.
 */
package com.dalsaLix.ui.chat.ai

import androidx.collection.ArrayMap
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dalsaLix.common.IdFabric
import com.dalsaLix.fork.enums.DialogType
import com.dalsaLix.fork.extensions.isGooglePlayEdition
import com.dalsaLix.fork.extensions.mediaDataController
import com.dalsaLix.fork.extensions.messagesStorage
import com.dalsaLix.gateway.TelegramControllersGateway
import com.dalsaLix.manager.ads.AdsManager
import com.dalsaLix.manager.ads.helper.reward.AdsRewardHelper
import com.dalsaLix.manager.chat.ChatContext
import com.dalsaLix.manager.chat.ChatContextManager
import com.dalsaLix.model.common.deeplink.DeepLinkOption
import com.dalsaLix.model.common.deeplink.DeepLinkParams
import com.dalsaLix.model.common.deeplink.DeepLinkPathSegment
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.network.model.error.ErrorModel
import com.dalsaLix.storage.data.network.model.error.IErrorStatus
import com.dalsaLix.storage.data.network.model.error.firebase.AiErrorStatus
import com.dalsaLix.storage.data.network.model.error.firebase.ErrorStatus
import com.dalsaLix.storage.data.utils.extentions.isSingletonList
import com.dalsaLix.storage.data.utils.extentions.isZero
import com.dalsaLix.storage.data.utils.extentions.orZero
import com.dalsaLix.storage.data.utils.extentions.unsafeLazy
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.interactor.ai.AiChatInteractor
import com.dalsaLix.storage.domain.interactor.ai.AiSummaryInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.ai.AiBotChatAction
import com.dalsaLix.storage.domain.model.ai.AiSummary
import com.dalsaLix.storage.domain.model.ai.MessageForSummary
import com.dalsaLix.storage.domain.model.ai.chat.AiChatAnswer
import com.dalsaLix.storage.domain.model.ai.chat.AiChatHistoryContext
import com.dalsaLix.storage.domain.model.ai.chat.AiChatHistoryOption
import com.dalsaLix.storage.domain.model.ai.chat.AiChatPrompt
import com.dalsaLix.storage.domain.model.ai.chat.AiChatSettings
import com.dalsaLix.storage.domain.model.ai.chat.AiChatSettingsGroupType
import com.dalsaLix.storage.domain.model.ai.chat.AiChatSettingsOption
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.model.chat.PeerType
import com.dalsaLix.storage.domain.model.common.Hint
import com.dalsaLix.storage.domain.storage.AppConfigPreferenceHelper
import com.dalsaLix.storage.domain.storage.HintsPreferenceHelper
import com.dalsaLix.storage.domain.utils.extensions.retryAdvanced
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.ui.ai.chat.AiChatMessageItem
import com.dalsaLix.ui.ai.chat.MenuItem
import com.dalsaLix.ui.base.mvp.base.BasePresenter
import com.dalsaLix.utils.extentions.common.getMessage
import com.dalsaLix.utils.extentions.rx.withLoadingDialog
import com.dalsaLix.utils.formatter.DateFormatter
import com.dalsaLix.utils.formatter.HtmlTextFormatter
import com.dalsaLix.utils.helper.AiChatHelper
import com.dalsaLix.utils.helper.DeepLinksHelper
import com.dalsaLix.utils.helper.ForkPremiumHelper
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.absoluteValue
import moxy.InjectViewState
import org.telegram.messenger.LocaleController
import org.telegram.messenger.MessageObject
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.R
import org.telegram.messenger.R.string as R_string
import org.telegram.tgnet.ConnectionsManager
import org.telegram.tgnet.TLRPC
import org.telegram.tgnet.tl.TL_keyboard
import org.telegram.ui.Components.TranscribeButton
import timber.log.Timber

/**
 * Moxy presenter for ChatAiView that also receives NotificationCenter events. Members such as
 * dialogId, peerType, isChannel, chat and messagesController come from the delegated
 * chatContextManager, and several fields below read peerType while the object is being
 * constructed.
 */
@InjectViewState
class ChatAiPresenter(
    chatContextManager: ChatContextManager,
    messageIdFabric: IdFabric.Message,
    telegramControllersGateway: TelegramControllersGateway,
    appConfigPreferenceHelper: AppConfigPreferenceHelper,
    private val aiChatInteractor: AiChatInteractor,
    private val aiSummaryInteractor: AiSummaryInteractor,
    private val hintsPreferenceHelper: HintsPreferenceHelper,
    internal val resourceManager: ResourceManager,
    private val schedulersProvider: SchedulersProvider,
    private val telegramGateway: TelegramGateway
) : BasePresenter<ChatAiView>(),
    ChatContext by chatContextManager,
    NotificationCenter.NotificationCenterDelegate {

    private companion object

    private val taggedTimber = TaggedTimber("Chat AI")
    /**
     * Every synthetic summary MessageObject built in createSummaryMessageObject carries this
     * single id.
     */
    private val summaryMessageId = messageIdFabric.SUMMARY
    private val notificationCenter = telegramControllersGateway.getNotificationCenter()
    private val connectionsManager = telegramControllersGateway.getConnectionsManager()
    /**
     * The two notifications are always added and removed together. They deliver message pages, or
     * their failure, for both loading flows.
     */
    private val notificationIds = intArrayOf(
        NotificationCenter.messagesDidLoad,
        NotificationCenter.loadingMessagesFailed
    )
    /**
     * Counts the loading flows (unread summary and ask-AI history) that currently need the
     * observer. It is added only when the count is zero before a flow starts, and removed only
     * when the count is one as a flow finishes.
     */
    private var notificationSubscriptionSourcesCount = 0
    /**
     * Keyed by message id, so each message has at most one running single-message summary. A new
     * request, a hide or a cancel for the same id disposes the earlier one.
     */
    private val singleMessageSummarizationDisposables = mutableMapOf<Int, Disposable>()

    /**
     * Upper bound on how many unread messages are collected for one summary. The bound is picked
     * by the dialog's peer type from app config.
     */
    private val maxSummarizeMessagesCount: Int = when (peerType) {
        PeerType.USER -> appConfigPreferenceHelper.aiSummaryMessagesMaxCountUserDialog
        PeerType.CHAT -> appConfigPreferenceHelper.aiSummaryMessagesMaxCountChat
        PeerType.CHANNEL -> appConfigPreferenceHelper.aiSummaryMessagesMaxCountChannel
    }
    /**
     * Passed to the view in onFirstViewAttach. The shown presenter code does not check it anywhere
     * else.
     */
    private val minSummarizeMessagesCount: Int = when (peerType) {
        PeerType.USER -> appConfigPreferenceHelper.aiSummaryMessagesMinCountUserDialog
        PeerType.CHAT -> appConfigPreferenceHelper.aiSummaryMessagesMinCountChat
        PeerType.CHANNEL -> appConfigPreferenceHelper.aiSummaryMessagesMinCountChannel
    }

    /**
     * Last entry of threadMessageObjects, or null outside a thread. Summary messages reply to it,
     * message paging uses its id as the thread id, and reply trimming in mapMessagesForSummary
     * compares against it.
     */
    private val threadMessageObject
        get() = threadMessageObjects?.lastOrNull()
    /**
     * True only for a one-to-one dialog whose id equals the AI bot id while the feature is
     * enabled. In that case onFirstViewAttach sets up bot actions and skips all summary setup.
     */
    private val isAiChatBot = AiChatHelper.isFeatureEnabled() && peerType == PeerType.USER && dialogId == AiChatHelper.getBotId()

    /**
     * Because isInclusion is false, pre, mention-name and text-URL entities are left out when
     * message text is turned into HTML for summaries and chat history.
     */
    private val htmlParsingMessageEntityFilter by unsafeLazy {
        HtmlTextFormatter.EntityFilter(
            listOf(
                TLRPC.TL_messageEntityPre::class,
                TLRPC.TL_messageEntityMentionName::class,
                TLRPC.TL_messageEntityTextUrl::class
            ),
            isInclusion = false
        )
    }

    /**
     * Maps the peer type to the analytics dialog type that every summarize event here reports.
     */
    private val analyticsDialogType: AnalyticsEvent.AiSummarizeDialogType by unsafeLazy {
        when (peerType) {
            PeerType.USER -> AnalyticsEvent.AiSummarizeDialogType.PERSONAL
            PeerType.CHAT -> AnalyticsEvent.AiSummarizeDialogType.GROUP
            PeerType.CHANNEL -> AnalyticsEvent.AiSummarizeDialogType.CHANNEL
        }
    }

    private var username: String? = null
    private var title: String = ""
    private var description: String = ""
    private var forumTopic: TLRPC.TL_forumTopic? = null
    private var threadMessageObjects: List<MessageObject>? = null

    /**
     * Loading of the cached summary. It is disposed as soon as a fresh summary starts, so a late
     * cached result cannot be shown over the new one.
     */
    private var lastCachedSummaryDisposable: Disposable = Disposables.disposed()

    /**
     * Paging state for the unread-summary flow. It is replaced through copy when a flow starts and
     * finishes, and copy keeps the same loadedMessages list and classGuid, so the list has to be
     * cleared explicitly.
     */
    private var summaryMessagesLoadingData = MessagesLoadingData()

    private var isUnreadMessagesSummaryHintShown = false
    /**
     * Lower bound for unread paging. Pages keep loading only while their oldest entry is at or
     * above this id, and older entries are trimmed off the final page.
     */
    private var firstUnreadMessageId: Int = 0

    /**
     * Empty means no remote chat exists yet. The first prompt or history attach starts one and
     * stores its id here, and onAiChatFinished clears it again.
     */
    private var aiChatId = ""
    private var isAiChatStarted = false
    private val aiChatItems = mutableListOf<AiChatMessageItem>()
    /**
     * Start text built in onAskAiClick from the replied message and the input text. It is sent as
     * context when the remote chat is started.
     */
    private var aiChatContextToSend: String? = null
    /**
     * Id of the answer most recently polled. Regenerate and interrupt both act on it, and an
     * interrupt skips the remote call while it is still empty.
     */
    private var lastAnswerId = ""
    /**
     * Pre-decremented for each local chat message, so local messages get ids -1, -2, -3 and so on.
     * The current value is also passed to the view as lastMessageId.
     */
    private var aiChatLastMessageId = 0
    /**
     * Pre-incremented for each settings-change action row, so those rows start at id 1. The
     * history status row always uses id 0.
     */
    private var aiChatLastActionId = 0
    /**
     * The latest prompt with its quoted text. It is kept until an answer completes, so retry and
     * the resend after an interrupt can reuse it.
     */
    private var pendingAiChatPrompt: Pair<AiChatPrompt, String?>? = null
    private var aiChatAnswerCheckDisposable: Disposable = Disposables.disposed()
    /**
     * True from the moment a pending answer row is added until a final status, an error or
     * disposal of the polling. While true, the message-sending menu groups are disabled.
     */
    private var isAiChatResponseLoading = false
    /**
     * While true, renderAiChatItems appends the Empty item. It is set on opening the dialog and
     * cleared by the first sent message.
     */
    private var isAiChatEmptyViewVisible = true
    /**
     * Settings go out with a request only when changedAiChatSettings differs from this value.
     * After a successful request the snapshot that was sent becomes the applied value.
     */
    private var appliedAiChatSettings = AiChatSettings()
    private var changedAiChatSettings = AiChatSettings()

    /**
     * Whether the dialog has any text to work on. Without it the message-sending menu groups stay
     * disabled.
     */
    private var hasAiChatProcessableText = false

    private var askAiMessagesLoadingData = MessagesLoadingData()
    /**
     * Cap on the history messages collected for the ask-AI flow, taken from the chosen history
     * option's messagesCount.
     */
    private var chatContextMessagesMaxCount = 0

    private var aiChatSettingsOptions = mapOf<AiChatSettingsGroupType, List<AiChatSettingsOption>>()

    /**
     * Maps a menu group id to the id of its checked option. Setting groups use the group type
     * name, and the history menu uses its own item id.
     */
    private val checkedMenuItems = mutableMapOf<String, String>()
    /**
     * Names of the message-sending group types. renderAiChatItems disables these menu ids while
     * there is no text to process or an answer is loading.
     */
    private val disableableMenuItemIds by unsafeLazy {
        AiChatSettingsGroupType.getMessageSendingTypes().map { it.name }
    }

    /**
     * Deeplink used by the buy-credits button that is attached to quota and credit error messages
     * in the chat.
     */
    private val aiChatBuyCreditsDeeplink by unsafeLazy {
        DeepLinksHelper.createDeeplink(
            pathSegments = listOf(
                DeepLinkPathSegment.AI,
                DeepLinkPathSegment.CREDITS,
                DeepLinkPathSegment.BALANCE
            )
        )
    }

    private val aiChatBuyPremiumDeeplink by unsafeLazy {
        DeepLinksHelper.createDeeplink(
            pathSegments = listOf(
                DeepLinkPathSegment.PREMIUM,
                DeepLinkPathSegment.PURCHASE
            ),
            queryParams = mapOf(DeepLinkOption.SOURCE to "ask_ai")
        )
    }

    private var aiChatSettingsMenuItems = listOf<MenuItem>()
    private var aiChatHistoryMenuItem: MenuItem.Option? = null
    /**
     * The history option that was checked before the current choice. onAiChatAttachHistoryError
     * restores it when attaching fails.
     */
    private var lastCheckedHistoryMenuItemId: String? = null
    private var aiChatHistoryOptions = listOf<AiChatHistoryOption>()
    /**
     * History waiting to be sent together with a chat start. A successful start clears it, so it
     * is sent only once.
     */
    private var aiChatHistoryContextToSend: AiChatHistoryContext? = null
    /**
     * Status row shown above all chat items. Null hides the row, which happens in no-forwards
     * chats.
     */
    private var aiChatHistoryAttachedItem: AiChatMessageItem.Action? = null
    /**
     * Size of the last successfully attached history. Zero makes the status row say that no
     * history is attached.
     */
    private var lastAttachedHistoryMessagesCount = 0

    /**
     * Source of the last dismissed balance dialog. checkAiCreditsBalanceDialogReopen reopens the
     * dialog with it while it is non-null.
     */
    private var aiCreditsBalanceDialogReopenSource: AnalyticsEvent.AiBalanceOpenSource? = null

    /**
     * While an interrupt request is in flight, sendAiChatPrompt only stores the new prompt. The
     * interrupt's success handler sends it afterwards.
     */
    internal var isAiChatAnswerInterrupting = false

    // Debug log with the presenter tag, written only when logs are enabled
    private inline fun logDebug(message: () -> String) {
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} ${message()}")
        }
    }

    /**
     * For the AI bot dialog only the bot actions and credits balance are loaded. Otherwise the
     * view receives the minimum count and the last cached summary of this dialog is shown, unless
     * it cannot be turned into a message object, in which case return@subscribe drops it without
     * an error.
     */
    override fun onFirstViewAttach() {
        AiChatHelper.checkBotData()
        if (isAiChatBot) {
            checkAiChatSetup()
            return
        }
        viewState.setMinSummarizeMessagesCount(minSummarizeMessagesCount)
        lastCachedSummaryDisposable = aiSummaryInteractor.getLastCachedSummary(dialogId)
            .observeOn(schedulersProvider.ui())
            .subscribe(
                { lastCachedSummary ->
                    viewState.showLastCachedSummaryMessage(
                        lastSummarizedMessageId = lastCachedSummary.lastSummarizedMessageId,
                        lastSummarizedMessageGroupId = lastCachedSummary.lastSummarizedMessageGroupId,
                        summaryMessage = getMultipleMessagesSummaryMessageObject(
                            rawText = lastCachedSummary.message,
                            messagesCount = lastCachedSummary.messagesCount
                        ) ?: return@subscribe
                    )
                },
                { throwable ->
                    Timber.e(throwable, "Failed to get last cached summary")
                }
            )
    }

    /**
     * Each time the view reattaches while a remote AI chat exists and the user is not premium, a
     * forced premium status check runs.
     */
    override fun attachView(view: ChatAiView?) {
        super.attachView(view)
        if (!ForkPremiumHelper.isPremium() && aiChatId.isNotEmpty()) {
            ForkPremiumHelper.shouldForceCheckPremiumStatus = true
            ForkPremiumHelper.checkPremiumStatusIfForce()
        }
    }

    /**
     * Disposes the work that is held in fields rather than passed to autoDispose, and removes the
     * notification observer whatever the flow count is.
     */
    override fun onDestroy() {
        summaryMessagesLoadingData.timeoutDisposable.dispose()
        askAiMessagesLoadingData.timeoutDisposable.dispose()
        lastCachedSummaryDisposable.dispose()
        aiChatAnswerCheckDisposable.dispose()
        notificationCenter.removeObservers(this, notificationIds)
        singleMessageSummarizationDisposables.values.forEach(Disposable::dispose)
        singleMessageSummarizationDisposables.clear()
        super.onDestroy()
    }

    /**
     * Entry point for summarizing a user selection. Sponsored messages are dropped first. A single
     * message, or a selection that matches a whole album, toggles a per-message summary, while
     * anything else becomes one combined summary. For example, all 3 items of a 3-item album count
     * as one message, but 2 of those 3 go the combined path.
     */
    fun summarizeSelectedMessages(
        username: String?,
        title: String,
        description: String,
        forumTopic: TLRPC.TL_forumTopic?,
        threadMessageObjects: List<MessageObject>?,
        messages: List<MessageObject>,
        groupedMessages: MessageObject.GroupedMessages?
    ) {
        logDebug { "summarizeSelectedMessages()" }
        AnalyticsManager.trackEvent(
            AnalyticsEvent.AiSummarizeSelectedMessages(analyticsDialogType)
        )
        // Without a connection the error is reported with a null loader id, so the view receives
        // its unread-summary error callback.
        if (!connectionsManager.isConnected) {
            logDebug { "summarizeSelectedMessages() | no connection" }
            onSummaryError(resourceManager.getString(R_string.common_error_no_internet), null, null)
            return
        }
        val preparedMessages = messages.filter {
            !it.isSponsored
        }
        // Counts as a single message when exactly one message remains, or when the selection size
        // equals the album size and every selected message carries that album's groupId.
        val isSingleMessage = preparedMessages.isSingletonList() || (groupedMessages != null &&
            preparedMessages.size == groupedMessages.messages.size &&
            preparedMessages.all { message -> message.groupId == groupedMessages.groupId })
        if (isSingleMessage) {
            logDebug { "summarizeSelectedMessages() | recognized as single message" }
            // For an album, the group's primary message holds the summary, and attachments are
            // taken from the whole group further on.
            val singleMessage = if (groupedMessages != null) {
                groupedMessages.findPrimaryMessageObject()
            } else {
                preparedMessages.firstOrNull()
            }
            if (singleMessage == null) {
                logDebug { "summarizeSelectedMessages() | primary message is null" }
                onSummaryError(resourceManager.getString(R_string.common_error_unexpected), null, null)
                return
            }
            // A second request on an already summarized message hides the summary instead of
            // asking for a new one.
            if (singleMessage.isSummarized) {
                hideMessageSummary(singleMessage)
            } else {
                summarizeSingleMessage(
                    title = title,
                    description = description,
                    isThread = !threadMessageObjects.isNullOrEmpty(),
                    message = singleMessage,
                    groupedMessages = groupedMessages
                )
            }
        } else {
            // The combined path stores username, title, description and thread data for
            // getSummarizeObservable and createSummaryMessageObject, which read them later.
            lastCachedSummaryDisposable.dispose()
            this.username = username
            this.title = title
            this.description = description
            // Inside a forum topic the thread objects are replaced only when the first one's id is
            // not 1; otherwise the earlier value stays. Outside a topic they are always replaced,
            // null included.
            if (forumTopic != null) {
                this.forumTopic = forumTopic
                if (threadMessageObjects?.firstOrNull()?.id != 1) {
                    this.threadMessageObjects = threadMessageObjects
                }
            } else {
                this.threadMessageObjects = threadMessageObjects
            }
            // A loader message with the running text and selection size is shown first. A null
            // summarizedMessagesCount marks a selection, so the final header says selected and has
            // no count line.
            summarizeMessages(
                messages = preparedMessages,
                summaryLoaderMessage = createSummaryMessageObject(
                    text = resourceManager.getString(
                        R_string.ai_summary_running,
                        LocaleController.formatPluralString("PaidMessageActionMessages", preparedMessages.size)
                    ),
                    messageEntities = null
                ),
                summarizedMessagesCount = null
            )
        }
    }

    /**
     * Summarizes one message, or one album through its primary message, and writes the result into
     * the message itself through updateSummarization. Paid (remote) results refresh the credits
     * balance and show a bulletin.
     */
    fun summarizeSingleMessage(
        title: String,
        description: String,
        isThread: Boolean,
        message: MessageObject,
        groupedMessages: MessageObject.GroupedMessages?
    ) {
        logDebug { "summarizeSingleMessage()" }
        AnalyticsManager.trackEvent(
            AnalyticsEvent.AiSummarizeSingleMessage(analyticsDialogType)
        )
        this.title = title
        this.description = description
        val messageId = message.id

        // Cancels any earlier request for the same message before starting a new one.
        singleMessageSummarizationDisposables.remove(messageId)?.dispose()

        // A voice message without a caption, or any round video, can be summarized only after its
        // transcription is final. Until then the user only sees a bulletin.
        if ((message.isVoice && message.caption.isNullOrEmpty()) || message.isRoundVideo) {
            if (!message.messageOwner.voiceTranscriptionFinal) {
                viewState.showSummaryErrorBulletin(
                    message = resourceManager.getString(R_string.ai_summary_error_wait_transcription),
                    hasAction = false
                )
                return
            }
        }

        // Shadows the peer type with the context string the interactor expects. A thread always
        // gives channel-comment, otherwise the string follows the dialog's peer type.
        val peerType = if (isThread) {
            "channel-comment"
        } else {
            when (peerType) {
                PeerType.USER -> "private-message"
                PeerType.CHAT -> "chat"
                PeerType.CHANNEL -> "channel-post"
            }
        }

        val dialogId = dialogId
        // An album sends the counted attachments of all its items, for example photo x2 and video.
        // A single message sends at most one attachment.
        val attachTypes = if (groupedMessages != null) {
            mapGroupAttachments(groupedMessages.messages)
        } else {
            listOfNotNull(getAttachment(message))
        }

        // The result is delayed by a balance refresh only when it was produced remotely, and then
        // handled on the UI scheduler.
        val disposable = aiSummaryInteractor.summarizeMessage(
            context = peerType,
            chatId = dialogId,
            message = mapMessageForSummary(message, attachTypes)
        )
            .flatMap { summaryResult -> getSummarizeLoadingResult(summaryResult) }
            .observeOn(schedulersProvider.ui())
            .doOnSubscribe {
                // On subscribe a round video also opens its transcription, stores that state and
                // posts voiceTranscriptionUpdate, and the per-message loader is shown.
                if (message.isRoundVideo) {
                    TranscribeButton.openVideoTranscription(message)
                    message.messageOwner.voiceTranscriptionOpen = true
                    messagesStorage().updateMessageVoiceTranscriptionOpen(dialogId, messageId, message.messageOwner)
                    notificationCenter.postNotificationName(NotificationCenter.voiceTranscriptionUpdate, message, null, null, true, true)
                }
                viewState.showSingleMessageLoader(messageId)
            }
            .subscribe(
                { summaryResult ->
                    when (summaryResult) {
                        is Result.Success -> {
                            try {
                                // The HTML answer is split into plain text and entities before
                                // being stored as the message's summarization.
                                val (text, entities) = HtmlTextFormatter.extractEntities(summaryResult.data.message)
                                val textWithEntities = TLRPC.TL_textWithEntities()
                                textWithEntities.text = text
                                textWithEntities.entities = entities
                                message.updateSummarization(true, textWithEntities)
                                // The transcription stays open only for round videos once their
                                // summary is shown.
                                message.messageOwner.voiceTranscriptionOpen = message.isRoundVideo
                                viewState.renderMessageSummary(messageId = messageId, newMessage = message)
                                // Only remote results show a bulletin, either paid with the credit
                                // amount or free for one message.
                                if (summaryResult.data.isRemote) {
                                    showSummarySuccessBulletin(summaryResult.data.creditsSpent, summarizedMessagesCount = 1)
                                }
                            } catch (e: Exception) {
                                // Any failure while applying the summary falls back to cancelling,
                                // which removes the loader from the view.
                                timberErr(e)
                                cancelSingleMessageSummarization(messageId)
                            }
                        }

                        is Result.Error -> {
                            // A quota error opens the summary limit dialog. Other errors show a
                            // bulletin, with an action only for not-enough-credits.
                            cancelSingleMessageSummarization(messageId)
                            val error = summaryResult.error
                            if (error.status == AiErrorStatus.ERR_QUOTA_LIMIT_EXCEEDED) {
                                viewState.showLimitReachedDialog(IdFabric.CustomType.SUMMARY_REQUESTS_LIMIT)
                            } else {
                                viewState.showSummaryErrorBulletin(
                                    message = error.getMessage(resourceManager),
                                    hasAction = error.status == AiErrorStatus.ERR_NOT_ENOUGH_AI_CREDITS
                                )
                            }
                        }
                        is Result.Loading -> Unit
                    }
                },
                { throwable ->
                    Timber.e(throwable, "Failed to summarize message")
                    cancelSingleMessageSummarization(messageId)
                }
            )
        // The entry stays in the map after the request finishes. The next request, a hide or a
        // cancel for the same id removes and disposes it.
        singleMessageSummarizationDisposables[messageId] = disposable
    }

    /**
     * Stops the request for this message and asks the view to render it with no new message
     * object.
     */
    internal fun cancelSingleMessageSummarization(messageId: Int) {
        singleMessageSummarizationDisposables.remove(messageId)?.dispose()
        viewState.renderMessageSummary(messageId = messageId, newMessage = null)
    }

    /**
     * Collects unread messages page by page, newest first, then summarizes them with their count.
     * A second call while pages are still loading is ignored.
     */
    fun summarizeUnreadMessages(
        username: String?,
        title: String,
        description: String,
        forumTopic: TLRPC.TL_forumTopic?,
        threadMessageObjects: List<MessageObject>?,
        firstUnreadMessageId: Int
    ) {
        if (summaryMessagesLoadingData.isLoadingMessages) {
            logDebug { "summarizeUnreadMessages() | already loading, skip" }
            return
        }
        lastCachedSummaryDisposable.dispose()
        logDebug { "summarizeUnreadMessages() | firstUnreadMessageId: $firstUnreadMessageId" }
        AnalyticsManager.trackEvent(
            AnalyticsEvent.AiSummarizeUnreadMessages(analyticsDialogType)
        )
        if (forumTopic != null) {
            this.forumTopic = forumTopic
            if (threadMessageObjects?.firstOrNull()?.id != 1) {
                this.threadMessageObjects = threadMessageObjects
            }
        } else {
            this.threadMessageObjects = threadMessageObjects
        }
        this.username = username
        this.title = title
        this.description = description
        this.firstUnreadMessageId = firstUnreadMessageId

        // A 30 second timer ends the paging if events stop arriving. Whatever has been collected
        // by then is summarized, or an error is reported when nothing arrived.
        summaryMessagesLoadingData.timeoutDisposable.dispose()
        summaryMessagesLoadingData = summaryMessagesLoadingData.copy(
            timeoutDisposable = Completable.timer(30, TimeUnit.SECONDS, schedulersProvider.computation())
                .observeOn(schedulersProvider.ui())
                .subscribe {
                    if (summaryMessagesLoadingData.isLoadingMessages) {
                        onSummaryMessagesLoaded()
                    }
                },
            isLoadingMessages = true
        )
        // Cleared explicitly because copy carried the same list over from the previous run.
        summaryMessagesLoadingData.loadedMessages.clear()

        // The first active loading flow adds the observer. Later flows only increase the count.
        if (notificationSubscriptionSourcesCount.isZero()) {
            notificationCenter.addObservers(this, notificationIds)
        }
        notificationSubscriptionSourcesCount++
        loadMessages(classGuid = summaryMessagesLoadingData.classGuid, startFromMessageId = 0)
    }

    /**
     * Starts the remote chat with the start context, the settings only when they differ from the
     * applied ones, and any pending history. Success stores the chat id and settings and clears
     * the history context. A Loading result maps to never(), so callers only see Success or Error.
     */
    private fun getChatStartObservable(): Observable<Result<Unit>> {
        // Snapshot taken before the request, so a menu change made during the request is not
        // marked as applied.
        val changedAiChatSettings = changedAiChatSettings
        return aiChatInteractor.startChat(
            aiChatContextToSend,
            changedAiChatSettings.takeIf { it != appliedAiChatSettings },
            aiChatHistoryContextToSend
        ).flatMap<Result<Unit>> { result ->
            when (result) {
                is Result.Success -> {
                    // From now on later prompts skip the chat start because aiChatId is no longer
                    // empty.
                    aiChatId = result.data
                    isAiChatStarted = true
                    appliedAiChatSettings = changedAiChatSettings
                    aiChatHistoryContextToSend = null
                    Observable.just(Result.success(Unit))
                }

                is Result.Error -> Observable.just(Result.error<Unit>(result.error))

                else -> Observable.never()
            }
        }
    }

    /**
     * Sends one prompt, starting the remote chat first when none exists, then polls the returned
     * answer id. The prompt is stored before anything else so retry and the post-interrupt resend
     * can find it.
     */
    private fun sendAiChatPrompt(prompt: AiChatPrompt, quotedText: String?) {
        pendingAiChatPrompt = prompt to quotedText
        // During an interrupt the prompt is only stored. The interrupt's success handler sends it
        // once the interrupt has finished.
        if (isAiChatAnswerInterrupting) {
            return
        }
        val changedAiChatSettings = changedAiChatSettings
        // An existing chat skips the start request by emitting an immediate success.
        val disposable = (if (aiChatId.isEmpty()) {
            getChatStartObservable()
        } else {
            Observable.just(Result.success(Unit))
        }).flatMap<Result<String>> { result ->
            when (result) {
                is Result.Success -> aiChatInteractor.sendMessage(
                    prompt = prompt,
                    chatId = aiChatId,
                    messageId = quotedText,
                    settings = changedAiChatSettings.takeIf { it != appliedAiChatSettings }
                )

                is Result.Error -> Observable.just(Result.error<String>(result.error))

                else -> Observable.empty()
            }
        }.observeOn(schedulersProvider.ui())
            .subscribe(
                { result ->
                    if (result is Result.Success) {
                        appliedAiChatSettings = changedAiChatSettings
                        // If an interrupt began while the send was in flight, the new answer is
                        // not polled and interruptLastAiChatAnswer runs instead.
                        if (isAiChatAnswerInterrupting) {
                            interruptLastAiChatAnswer()
                        } else {
                            startCheckingAiAnswer(result.data)
                        }
                    } else if (result is Result.Error) {
                        onAiChatPromptProcessingError(
                            throwable = null,
                            errorModel = result.error
                        )
                    }
                },
                { throwable ->
                    Timber.e(throwable, "Failed to start chat")
                    onAiChatPromptProcessingError(
                        throwable = throwable,
                        errorModel = null
                    )
                }
            )
        autoDispose(disposable)
    }

    /**
     * Summarizes several messages. Mapping runs on the computation scheduler, the request goes to
     * the endpoint for the peer type, temporary failures and summary-in-progress errors are
     * retried, a success is cached for this dialog, and remote results refresh the balance before
     * reaching the view.
     */
    private fun summarizeMessages(
        messages: List<MessageObject>,
        summaryLoaderMessage: MessageObject?,
        summarizedMessagesCount: Int?
    ) {
        // The first message in the list is cached as the last summarized one, by id and group id,
        // so messages.first() needs at least one message. For unread pages this is the newest
        // message.
        val lastSummarizedMessage = messages.first()
        val messagesForSummary = Observable.fromCallable {
            mapMessagesForSummary(messages)
        }.subscribeOn(schedulersProvider.computation())

        val disposable = messagesForSummary.flatMap { preparedMessages ->
            getSummarizeObservable(preparedMessages)
        }
            .flatMap<Result<AiSummary>> { summaryResult ->
                when (summaryResult) {
                    is Result.Success -> Observable.just(summaryResult)
                    is Result.Error -> {
                        val errorModel = summaryResult.error
                        val status = errorModel.status
                        when {
                            // These two statuses become ServiceFailureError so that retryAdvanced,
                            // which is given only that type, retries them. Any other error reaches
                            // the subscriber as a Result.Error.
                            status == ErrorStatus.ERR_TEMPORARY_SERVICE_FAILURE ||
                                status == AiErrorStatus.ERR_SUMMARY_ALREADY_IN_PROGRESS -> Observable.error(
                                ServiceFailureError(errorModel.getMessage(resourceManager))
                            )

                            else -> Observable.just(summaryResult)
                        }
                    }

                    else -> Observable.empty()
                }
            }
            .retryAdvanced(5, 5, TimeUnit.SECONDS, schedulersProvider.computation(), ServiceFailureError::class.java)
            .flatMap<Result<AiSummary>> { summaryResult ->
                when (summaryResult) {
                    is Result.Success -> aiSummaryInteractor.cacheLastSummary(
                        dialogId,
                        summaryResult.data.message,
                        lastSummarizedMessage.id,
                        lastSummarizedMessage.groupId,
                        summarizedMessagesCount
                    )
                        .onErrorComplete()
                        .andThen(Observable.just(summaryResult))

                    is Result.Error -> Observable.just(Result.error<AiSummary>(summaryResult.error))

                    else -> Observable.empty()
                }
            }
            .flatMap { summaryResult -> getSummarizeLoadingResult(summaryResult) }
            .observeOn(schedulersProvider.ui())
            .doOnSubscribe {
                // Only the selection path has a loader message. The unread path shows nothing
                // until the result arrives.
                if (summaryLoaderMessage != null) {
                    viewState.showSummaryMessage(
                        lastSummarizedMessage = lastSummarizedMessage,
                        summaryMessage = summaryLoaderMessage,
                        isLoading = true
                    )
                }
            }
            .subscribe(
                { summaryResult ->
                    when (summaryResult) {
                        is Result.Success -> {
                            // If the summary text cannot be turned into a message object, nothing
                            // is shown and no error is reported.
                            val newMessage = lastSummarizedMessage
                            val summaryMessageObject = getMultipleMessagesSummaryMessageObject(
                                rawText = summaryResult.data.message,
                                messagesCount = summarizedMessagesCount
                            )
                            if (summaryMessageObject != null) {
                                viewState.showSummaryMessage(
                                    lastSummarizedMessage = newMessage,
                                    summaryMessage = summaryMessageObject,
                                    isLoading = false
                                )
                                // The bulletin count falls back to the list size for selections.
                                // Selecting 7 messages, for example, reports 7.
                                showSummarySuccessBulletin(
                                    spentCreditsAmount = summaryResult.data.creditsSpent,
                                    summarizedMessagesCount = summarizedMessagesCount
                                        ?: messages.size
                                )
                            }
                        }

                        is Result.Error -> {
                            // Passing the loader id lets onSummaryError tell a failed selection
                            // summary apart from a failed unread summary.
                            val error = summaryResult.error
                            onSummaryError(
                                message = error.getMessage(resourceManager),
                                errorStatus = error.status,
                                loaderMessageId = summaryLoaderMessage?.id
                            )
                        }
                        is Result.Loading -> Unit
                    }
                },
                { throwable ->
                    Timber.e(throwable, "Failed to summarize messages")
                    onSummaryError(
                        message = throwable.getMessage(resourceManager)
                            ?: resourceManager.getString(R_string.common_error_unexpected),
                        errorStatus = null,
                        loaderMessageId = summaryLoaderMessage?.id
                    )
                }
            )
        autoDispose(disposable)
    }

    /**
     * Sets up the AI bot dialog. It renders the bot's action list and keeps the credits balance
     * display updated. A balance failure is logged as a warning only.
     */
    private fun checkAiChatSetup() {
        val disposable = AiChatHelper.getBotActionsObservable()
            .observeOn(schedulersProvider.ui())
            .subscribe(
                { botActions ->
                    viewState.setupAiBotActions(botActions)
                },
                { throwable ->
                    Timber.e(throwable, "Failed to get bot actions")
                }
            )
        autoDispose(disposable)
        val creditsDisposable = AiChatHelper.getBalanceObservable()
            .observeOn(schedulersProvider.ui())
            .subscribe(
                { userAiCreditsBalance ->
                    viewState.renderAiCreditsBalance(userAiCreditsBalance)
                },
                { throwable ->
                    Timber.w(throwable, "Failed to get AI credits amount")
                }
            )
        autoDispose(creditsDisposable)
    }

    /**
     * Chooses the summary endpoint by peer type. Chats and channels send the absolute dialog id,
     * so -123 becomes 123. Chats also send the thread root group as profile, while channels send
     * the description.
     */
    private fun getSummarizeObservable(messages: List<MessageForSummary>): Observable<Result<AiSummary>> {
        return when (peerType) {
            PeerType.USER -> aiSummaryInteractor.summarizeUserDialog(
                title = title,
                messages = messages
            )

            PeerType.CHAT -> aiSummaryInteractor.summarizeChat(
                chatId = dialogId.absoluteValue,
                subtitle = username,
                title = title,
                profile = threadMessageObjects?.mapGroupedMessagesForSummary(),
                messages = messages
            )

            PeerType.CHANNEL -> aiSummaryInteractor.summarizeChannel(
                chatId = dialogId.absoluteValue,
                subtitle = username,
                title = title,
                description = description,
                messages = messages
            )
        }
    }

    /**
     * Builds the final summary message. A count adds a count line under the unread header, for
     * example the plural of 42 messages, while a null count uses the selected header without a
     * count line. Any exception while formatting yields null.
     */
    fun getMultipleMessagesSummaryMessageObject(rawText: String, messagesCount: Int?): MessageObject? {
        try {
            val (text, entitiesList) = HtmlTextFormatter.extractEntities(
                htmlContent = HtmlTextFormatter.wrapSummaryText(
                    bullets = messagesCount?.let { msgCount ->
                        resourceManager.getString(
                            R_string.ai_summary_message_header_count,
                            LocaleController.formatPluralString("messages", msgCount)
                        )
                    },
                    headerText = resourceManager.getString(
                        if (messagesCount != null) R_string.ai_summary_message_header_unread else R_string.ai_summary_message_header_selected
                    ),
                    summaryText = rawText
                )
            )
            return createSummaryMessageObject(
                text = text,
                messageEntities = entitiesList
            )
        } catch (e: Exception) {
            timberErr(e)
            return null
        }
    }

    /**
     * Builds a local incoming message that shows a summary in the chat. Its id is fixed, it uses
     * the current time, it replies to the thread root when there is one and it is marked as a
     * summary.
     */
    private fun createSummaryMessageObject(text: String, messageEntities: ArrayList<TLRPC.MessageEntity>?): MessageObject {
        val selAccIndex = telegramGateway.selectedAccountIndex
        val message = TLRPC.TL_message()
        message.id = summaryMessageId
        message.dialog_id = dialogId

        // True only for channels whose chat has signature_profiles set. That case gets a channel
        // peer and the bot as sender, instead of a forward header.
        val isChannelDirectMessages = if (isChannel) {
            chat?.signature_profiles == true
        } else {
            false
        }
        // The peer keeps the raw dialogId in either branch.
        message.peer_id = if (isChannelDirectMessages) {
            TLRPC.TL_peerChannel().apply { this.channel_id = dialogId }
        } else {
            TLRPC.TL_peerChat().apply { this.chat_id = dialogId }
        }

        // Plain channels show the channel itself as sender. Every other case shows the AI bot
        // user.
        message.from_id = if (isChannelDirectMessages || !isChannel) {
            TLRPC.TL_peerUser().apply { user_id = AiChatHelper.getBotId() }
        } else {
            TLRPC.TL_peerChannel().apply { this.channel_id = dialogId }
        }

        message.entities = messageEntities
        message.message = text
        message.date = telegramGateway.currentTimeSeconds
        message.out = false
        message.unread = false

        // Outside group chats and the signature-profile channel case, the summary is shown as
        // forwarded from the AI chat name and the bot id.
        if (peerType != PeerType.CHAT && !isChannelDirectMessages) {
            message.flags = message.flags or TLRPC.MESSAGE_FLAG_FWD
            message.fwd_from = TLRPC.TL_messageFwdHeader().apply {
                from_name = resourceManager.getString(R_string.ai_chat_name)
                from_id = TLRPC.TL_peerUser().apply {
                    user_id = AiChatHelper.getBotId()
                }
            }
        }

        // Replying to the thread root keeps the summary inside the current thread or topic.
        message.reply_to = threadMessageObject?.let { replyToObject ->
            TLRPC.TL_messageReplyHeader().apply {
                this.reply_to_msg_id = replyToObject.id
            }
        }

        return MessageObject(selAccIndex, message, true, false).also { messageObject ->
            messageObject.replyToForumTopic = forumTopic
            messageObject.replyMessageObject = threadMessageObject
            messageObject.markAsSummary()
        }
    }

    /**
     * Routes message pages and failures to whichever flow owns the class guid. The guid sits at a
     * different argument position in the two notifications.
     */
    override fun didReceivedNotification(id: Int, account: Int, vararg args: Any?) {
        if (id == NotificationCenter.messagesDidLoad) {
            // Events whose guid belongs to neither active flow, or which arrive after that flow
            // stopped loading, are ignored.
            val classGuid = args[10] as Int
            if (summaryMessagesLoadingData.isEventReceiver(classGuid)) {
                val messages = (args[2] as List<*>).filterIsInstance<MessageObject>()
                onNewSummaryMessagesPartLoaded(messages)
            } else if (askAiMessagesLoadingData.isEventReceiver(classGuid)) {
                val messages = (args[2] as List<*>).filterIsInstance<MessageObject>()
                onNewAskAiMessagesPartLoaded(messages)
            }
        } else if (id == NotificationCenter.loadingMessagesFailed) {
            // A failed page ends the owning flow with whatever it has collected so far.
            val classGuid = args[0] as Int
            if (summaryMessagesLoadingData.isEventReceiver(classGuid)) {
                onSummaryMessagesLoaded()
            } else if (askAiMessagesLoadingData.isEventReceiver(classGuid)) {
                onAskAiMessagesLoaded()
            }
        }
    }

    /**
     * Adds one page of up to 100 messages to the unread summary. An empty page ends collection.
     */
    private fun onNewSummaryMessagesPartLoaded(messages: List<MessageObject>) {
        logDebug { "onNewSummaryMessagesPartLoaded() | count: ${messages.size}, lastId: ${messages.lastOrNull()?.id}" }
        if (messages.isEmpty()) {
            onSummaryMessagesLoaded()
            return
        }

        val currentlyLoadedMessagesCount = summaryMessagesLoadingData.loadedMessages.size
        val totalMessagesCount = currentlyLoadedMessagesCount + messages.size

        // Loading continues only while the total stays under the max, the oldest item of the page
        // is still unread and the page is full at 100. A short page means history has ended.
        if (totalMessagesCount < maxSummarizeMessagesCount && messages.last().id >= firstUnreadMessageId && messages.size >= 100) {
            summaryMessagesLoadingData.loadedMessages.addAll(messages)
            loadMessages(summaryMessagesLoadingData.classGuid, messages.last().id)
        } else {
            // Read messages at the end of the page are cut off, then the page is trimmed to fit
            // the max. With max 150, 100 already collected and 100 unread on this page, 50 are
            // excluded and 50 kept.
            val messagesToLoad = messages.dropLastWhile { message ->
                message.id < firstUnreadMessageId
            }

            // A negative or zero value means the page fits and is kept whole. For example, 200
            // collected plus 60 unread with max 300 gives -40.
            val messagesCountToExclude = (currentlyLoadedMessagesCount + messagesToLoad.size) - maxSummarizeMessagesCount
            summaryMessagesLoadingData.loadedMessages.addAll(
                if (messagesCountToExclude > 0) {
                    messagesToLoad.dropLast(messagesCountToExclude)
                } else {
                    messagesToLoad
                }
            )
            onSummaryMessagesLoaded()
        }
    }

    /**
     * Ends the unread paging, whether it finished, failed or timed out, and summarizes what was
     * collected with its count as the header count.
     */
    private fun onSummaryMessagesLoaded() {
        // The list is copied before clearing because the same list object lives on in later copies
        // of the loading data.
        val loadedMessages = summaryMessagesLoadingData.loadedMessages.toList()
        summaryMessagesLoadingData = summaryMessagesLoadingData.copy(
            isLoadingMessages = false
        )
        summaryMessagesLoadingData.timeoutDisposable.dispose()

        summaryMessagesLoadingData.loadedMessages.clear()

        // The last active flow removes the observer before the count drops to zero.
        if (notificationSubscriptionSourcesCount == 1) {
            notificationCenter.removeObservers(this, notificationIds)
        }
        notificationSubscriptionSourcesCount--

        if (loadedMessages.isEmpty()) {
            onMessagesLoadingError()
            return
        }
        logDebug { "onMessagesLoaded() | messages loaded | total: ${loadedMessages.size}" }

        summarizeMessages(
            messages = loadedMessages,
            summaryLoaderMessage = null,
            summarizedMessagesCount = loadedMessages.size
        )
    }

    /**
     * Cancels any running request for the message, clears its summarization and rerenders it.
     */
    fun hideMessageSummary(message: MessageObject) {
        singleMessageSummarizationDisposables.remove(message.id)?.dispose()
        AnalyticsManager.trackEvent(
            AnalyticsEvent.AiUndoSummarizeSingleMessage(analyticsDialogType)
        )
        message.updateSummarization(false, null)
        viewState.renderMessageSummary(messageId = message.id, newMessage = message)
    }

    /**
     * Deletes this dialog's cached summary. The result is not observed.
     */
    fun onDeleteSummaryClick() {
        val disposable = aiSummaryInteractor.deleteLastCachedSummary(dialogId).subscribe()
        autoDispose(disposable)
    }

    private fun onMessagesLoadingError() {
        logDebug { "onMessagesLoadingError()" }
        onSummaryError(resourceManager.getString(R_string.common_error_unexpected), null, null)
    }

    /**
     * Reports a summary failure. A loader id selects the selection-error callback, and null
     * selects the unread-error callback. A quota error shows only the limit dialog, while other
     * errors show a bulletin with an action only for not-enough-credits.
     */
    internal fun onSummaryError(message: String, errorStatus: IErrorStatus?, loaderMessageId: Int?) {
        if (loaderMessageId != null) {
            viewState.onSummarizeSelectedMessagesError(loaderMessageId)
        } else {
            viewState.onSummarizeUnreadMessagesError()
        }
        if (errorStatus == AiErrorStatus.ERR_QUOTA_LIMIT_EXCEEDED) {
            viewState.showLimitReachedDialog(IdFabric.CustomType.SUMMARY_REQUESTS_LIMIT)
            return
        }
        viewState.showSummaryErrorBulletin(message, errorStatus == AiErrorStatus.ERR_NOT_ENOUGH_AI_CREDITS)
    }

    /**
     * Loads up to messagesCount recent messages of this chat as history for the assistant. It
     * works like the unread summary flow but has its own class guid and no unread bound. A second
     * call while loading is ignored.
     */
    private fun startAttachAiChatHistoryFlow(messagesCount: Int) {
        if (askAiMessagesLoadingData.isLoadingMessages) {
            logDebug { "AiChat | attach chat history, already loading - skip" }
            return
        }
        chatContextMessagesMaxCount = messagesCount
        // Shows a non-clickable loading row in place of the history status until attaching ends.
        aiChatHistoryAttachedItem = AiChatMessageItem.Action(
            id = 0,
            text = resourceManager.getString(R_string.ai_chat_history_loading),
            isClickable = false
        )
        renderAiChatItems()
        viewState.updateAiChatHistoryLoadingState(isLoading = true)
        logDebug { "AiChat | attach chat history starting" }
        // The same 30 second timeout as the summary flow ends a stalled load with whatever pages
        // arrived.
        askAiMessagesLoadingData.timeoutDisposable.dispose()
        askAiMessagesLoadingData = askAiMessagesLoadingData.copy(
            timeoutDisposable = Completable.timer(30, TimeUnit.SECONDS, schedulersProvider.computation())
                .observeOn(schedulersProvider.ui())
                .subscribe {
                    if (askAiMessagesLoadingData.isLoadingMessages) {
                        onAskAiMessagesLoaded()
                    }
                },
            isLoadingMessages = true
        )
        askAiMessagesLoadingData.loadedMessages.clear()
        if (notificationSubscriptionSourcesCount.isZero()) {
            notificationCenter.addObservers(this, notificationIds)
        }
        notificationSubscriptionSourcesCount++
        loadMessages(classGuid = askAiMessagesLoadingData.classGuid, startFromMessageId = 0)
    }

    /**
     * Adds one page of history. Paging continues while the total stays under the cap and the page
     * is full, and the last page is trimmed from its end so that no more than the cap is kept.
     */
    private fun onNewAskAiMessagesPartLoaded(messages: List<MessageObject>) {
        logDebug { "onNewAskAiMessagesPartLoaded() | count: ${messages.size}, lastId: ${messages.lastOrNull()?.id}" }
        if (messages.isEmpty()) {
            onAskAiMessagesLoaded()
            return
        }

        val currentlyLoadedMessagesCount = askAiMessagesLoadingData.loadedMessages.size
        val totalMessagesCount = currentlyLoadedMessagesCount + messages.size

        // With a cap of 250, pages of 100, 100 and 100 stop after the third page and keep its
        // first 50.
        if (totalMessagesCount < chatContextMessagesMaxCount && messages.size >= 100) {
            askAiMessagesLoadingData.loadedMessages.addAll(messages)
            loadMessages(askAiMessagesLoadingData.classGuid, messages.last().id)
        } else {
            val messagesCountToExclude = (currentlyLoadedMessagesCount + messages.size) - chatContextMessagesMaxCount
            askAiMessagesLoadingData.loadedMessages.addAll(
                if (messagesCountToExclude > 0) {
                    messages.dropLast(messagesCountToExclude)
                } else {
                    messages
                }
            )
            onAskAiMessagesLoaded()
        }
    }

    /**
     * Ends the history paging and attaches the collected messages. An empty result reports both
     * the summary error and the history attach error.
     */
    private fun onAskAiMessagesLoaded() {
        val loadedMessages = askAiMessagesLoadingData.loadedMessages.toList()
        askAiMessagesLoadingData = askAiMessagesLoadingData.copy(
            isLoadingMessages = false
        )
        askAiMessagesLoadingData.timeoutDisposable.dispose()

        askAiMessagesLoadingData.loadedMessages.clear()

        if (notificationSubscriptionSourcesCount == 1) {
            notificationCenter.removeObservers(this, notificationIds)
        }
        notificationSubscriptionSourcesCount--

        if (loadedMessages.isEmpty()) {
            onMessagesLoadingError()
            onAiChatAttachHistoryError()
            return
        }
        logDebug { "AiChat | messages loaded, total: ${loadedMessages.size}" }

        attachAiChatMessagesHistory(loadedMessages)
    }

    /**
     * With no remote chat yet, the history rides along with the chat start. Otherwise it is
     * attached to the existing chat. Success updates the attached count and the status row.
     */
    private fun attachAiChatMessagesHistory(messages: List<MessageObject>) {
        val chatHistoryContext = createAiChatHistoryContextToSend(
            messages = messages
        )
        val chatStartFlow = if (aiChatId.isEmpty()) {
            aiChatHistoryContextToSend = chatHistoryContext
            getChatStartObservable()
        } else {
            aiChatInteractor.attachTelegramChatHistory(
                chatId = aiChatId,
                historyContext = chatHistoryContext
            )
        }
        val disposable = chatStartFlow
            .observeOn(schedulersProvider.ui())
            .subscribe(
                { result ->
                    if (result is Result.Success) {
                        lastAttachedHistoryMessagesCount = messages.size
                        aiChatHistoryAttachedItem = createAiChatHistoryAttachedItem()
                        renderAiChatItems()
                        viewState.updateAiChatHistoryLoadingState(isLoading = false)
                    } else if (result is Result.Error) {
                        onAiChatAttachHistoryError()
                    }
                },
                { throwable ->
                    Timber.e(throwable, "Failed to attach Ask AI chat history")
                    onAiChatAttachHistoryError()
                }
            )
        autoDispose(disposable)
    }

    /**
     * Wraps the messages as history using the current title and description, mapped in the same
     * way as summary messages.
     */
    private fun createAiChatHistoryContextToSend(messages: List<MessageObject>) = AiChatHistoryContext(
        dialogId = dialogId,
        title = title,
        description = description,
        messages = mapMessagesForSummary(messages)
    )

    /**
     * On failure the status row is rebuilt from the previous attached count, and the history menu
     * gets back its earlier choice, or an empty id when there was none.
     */
    private fun onAiChatAttachHistoryError() {
        aiChatHistoryAttachedItem = createAiChatHistoryAttachedItem()
        aiChatHistoryMenuItem?.let { menuItem ->
            checkedMenuItems[menuItem.id] = lastCheckedHistoryMenuItemId.orEmpty()
        }
        renderAiChatItems()
        viewState.updateAiChatHistoryLoadingState(isLoading = false)
    }

    /**
     * Status row text. A count of 0 says nothing is attached, otherwise it shows the plural
     * message count. The row is clickable.
     */
    private fun createAiChatHistoryAttachedItem(): AiChatMessageItem.Action {
        val messagesCount = lastAttachedHistoryMessagesCount
        return AiChatMessageItem.Action(
            id = 0,
            text = if (messagesCount == 0) {
                resourceManager.getString(R_string.ai_chat_history_not_attached)
            } else {
                resourceManager.getString(
                    R_string.ai_chat_history_attached,
                    LocaleController.formatPluralString("messages", messagesCount)
                )
            },
            isClickable = true
        )
    }

    /**
     * Local (non-remote) successes pass straight through. Remote successes and every other result
     * wait for a balance refresh first, so the shown balance reflects the spent credits.
     */
    private fun getSummarizeLoadingResult(summaryResult: Result<AiSummary>): Observable<Result<AiSummary>> {
        if (summaryResult is Result.Success && !summaryResult.data.isRemote) {
            return Observable.just<Result<AiSummary>>(summaryResult)
        }
        return getResultWithBalanceUpdate(summaryResult)
    }

    // Refreshes the AI credits balance before passing the result on
    private fun <T> getResultWithBalanceUpdate(result: T): Observable<T> {
        // Waits for the first balance value and discards it. A balance failure becomes 0, so the
        // result is still delivered.
        return AiChatHelper.getBalanceObservable()
            .firstOrError()
            .onErrorReturn { 0f }
            .toObservable()
            .flatMap { Observable.just(result) }
    }

    /**
     * A paid summary shows the spent credits with an action. A free one distinguishes one message
     * from several, for example 12 messages.
     */
    private fun showSummarySuccessBulletin(
        spentCreditsAmount: Float,
        summarizedMessagesCount: Int
    ) {
        if (spentCreditsAmount > 0) {
            viewState.showSummarySuccessBulletin(
                message = resourceManager.getString(
                    R_string.ai_summary_paid_success,
                    AiChatHelper.getFormattedCreditsAmountText(spentCreditsAmount)
                ),
                hasAction = true
            )
        } else {
            viewState.showSummarySuccessBulletin(
                message = if (summarizedMessagesCount == 1) {
                    resourceManager.getString(R_string.ai_summary_free_single_message_success)
                } else {
                    resourceManager.getString(
                        R_string.ai_summary_free_multiple_messages_success,
                        LocaleController.formatPluralString("messages", summarizedMessagesCount)
                    )
                },
                hasAction = false
            )
        }
    }

    /**
     * Collapses an album into one summary entry. It takes the group's caption message, or else its
     * primary message, and attaches the counted attachments of all items. The result is null when
     * neither exists.
     */
    private fun List<MessageObject>.mapGroupedMessagesForSummary(): MessageForSummary? {
        val tempGroup = MessageObject.GroupedMessages().also { group ->
            group.messages = ArrayList(this)
            group.calculate()
        }
        // The caption or primary message supplies the text, id and sender for the whole album.
        return (tempGroup.captionMessage ?: tempGroup.findPrimaryMessageObject())?.let { message ->
            mapMessageForSummary(message, attachments = mapGroupAttachments(this))
        }
    }

    /**
     * Maps chat messages into summary entries. Each album becomes a single entry, the result is
     * sorted by id, and replies to messages already in the request, or to the thread root, are
     * reduced to a reference.
     */
    private fun mapMessagesForSummary(messages: List<MessageObject>): MutableList<MessageForSummary> {
        val groupedMessages = ArrayMap<Long, MutableList<MessageObject>>(messages.size)
        val mappedMessages = ArrayList<MessageForSummary>(messages.size)

        messages.forEach { messageObject ->
            if (messageObject.groupId.isZero()) {
                mappedMessages += mapMessageForSummary(
                    messageObject = messageObject,
                    attachments = getAttachment(messageObject)?.let { attachment -> listOf(attachment) }.orEmpty()
                )
            } else {
                // Album items are gathered by groupId and mapped only once the whole list has been
                // walked.
                groupedMessages.getOrPut(messageObject.groupId) { mutableListOf() } += messageObject
            }
        }

        groupedMessages.values.forEach { groupMessages ->
            groupMessages.mapGroupedMessagesForSummary()?.let(mappedMessages::add)
        }

        // Albums are appended after the ungrouped messages, so sorting restores message order.
        if (mappedMessages.size > 1) {
            mappedMessages.sortBy { message -> message.id }
        }

        // Ids of the entries that are already part of the request.
        val addedMessagesIds = mappedMessages
            .associateBy { message -> message.id }
            .filterValues { true }
            .keys

        // If message 12 replies to message 10 and both are in the request, the reply to 10 keeps
        // its id and sender but loses its text and attachments.
        val threadMessageId = threadMessageObject?.id

        // a reply to a message that is already sent for summary keeps only its reference
        mappedMessages.forEachIndexed { index, mappedMessage ->
            mappedMessage.replyToMessage?.let { replyToMessage ->
                if (replyToMessage.id in addedMessagesIds || replyToMessage.id == threadMessageId) {
                    mappedMessages[index] = mappedMessage.copy(
                        replyToMessage = replyToMessage.copy(
                            text = null,
                            attachments = null
                        )
                    )
                }
            }
        }

        logDebug { "mapMessagesForSummary() | messages parsed | total: ${mappedMessages.size}" }
        return mappedMessages
    }

    /**
     * Lists attachment descriptions for album items and merges duplicates with a count. For
     * example photo, photo, video becomes photo x2 and video, in order of first appearance. A
     * single attachment is returned unchanged.
     */
    private fun mapGroupAttachments(groupMessages: List<MessageObject>): MutableList<String> {
        var attachments = ArrayList<String>()

        groupMessages.forEach { messageObject ->
            getAttachment(messageObject)?.let { attachmentText ->
                attachments.add(attachmentText)
            }
        }

        if (attachments.size > 1) {
            attachments = ArrayList(attachments
                .groupingBy { attachment -> attachment }
                .eachCount()
                .map { (attachment, count) ->
                    val countHint = if (count > 1) {
                        " x$count"
                    } else {
                        ""
                    }
                    attachment + countHint
                })
        }

        return attachments
    }

    /**
     * Describes one attachment as text for the AI, or returns null when there is none.
     */
    private fun getAttachment(messageObject: MessageObject): String? {
        return when {
            // Videos are matched before documents, so a video never reaches the transcription
            // branch below.
            messageObject.isVideo -> "video"

            MessageObject.getMedia(messageObject.messageOwner) is TLRPC.TL_messageMediaDocument -> {
                when {
                    // A document with a transcription is sent as a quoted voice message or video
                    // message. Other documents are sent with their MIME type, or with an empty
                    // type when it is missing.
                    !messageObject.voiceTranscription.isNullOrEmpty() -> {
                        String.format(
                            if (messageObject.isRoundVideo) {
                                "video message: \"%s\""
                            } else {
                                "voice message: \"%s\""
                            },
                            messageObject.voiceTranscription
                        )
                    }

                    else -> {
                        String.format(
                            "document: %s",
                            (MessageObject.getMedia(messageObject.messageOwner) as? TLRPC.TL_messageMediaDocument)?.document?.mime_type
                                ?: ""
                        )
                    }
                }
            }

            MessageObject.getMedia(messageObject.messageOwner) is TLRPC.TL_messageMediaPhoto -> {
                "photo"
            }

            else -> null
        }
    }

    /**
     * Maps one message. A forward moves the text and attachments into forwardedMessage and leaves
     * the outer text empty with no reply. Channels also send an ISO 8601 date, views and
     * reactions.
     */
    private fun mapMessageForSummary(
        messageObject: MessageObject,
        attachments: List<String>
    ): MessageForSummary {
        val forwardedMessageForSummary = getForwardedMessage(
            messageObject = messageObject,
            attachments = attachments
        )
        // The text comes from the caption, else the voice transcription, else the message text,
        // rendered as HTML with the entity filter.
        val messageText = if (forwardedMessageForSummary == null) {
            HtmlTextFormatter.applyTagsToFormattedText(
                messageEntities = messageObject.messageOwner.entities,
                originalMessage = messageObject.caption ?: messageObject.voiceTranscription ?: messageObject.messageText,
                notTranslate = false,
                newlineToBr = false,
                filter = htmlParsingMessageEntityFilter
            )
        } else {
            ""
        }

        // The sender is from_id when present, otherwise the peer itself, as in channel posts.
        val (sentById, senderUsername) = getSenderIdAndUsername(
            messageObject.messageOwner.from_id ?: messageObject.messageOwner.peer_id
        )
        return MessageForSummary(
            id = messageObject.id,
            fromId = sentById,
            fromUsername = senderUsername,
            text = messageText,
            replyToMessage = if (forwardedMessageForSummary == null) {
                getReplyMessage(messageObject)
            } else {
                null
            },
            forwardedMessage = forwardedMessageForSummary,
            attachments = if (forwardedMessageForSummary == null) {
                attachments
            } else {
                null
            },
            date = if (isChannel) {
                // The stored date is in seconds and is converted to milliseconds for formatting.
                DateFormatter.formatLocaleIndependent(
                    pattern = DateFormatter.DateType.ISO_8601,
                    date = Date(TimeUnit.SECONDS.toMillis(messageObject.messageOwner.date.toLong()))
                )
            } else {
                null
            },
            viewsCount = if (isChannel) {
                // Zero views are sent as null. Reactions are paid stars plus the sum of all
                // reaction counts, so 3 stars with reactions of 5 and 2 give 10, and a total of
                // zero is sent as null.
                messageObject.messageOwner.views.takeIf { views -> !views.isZero() }
            } else {
                null
            },
            reactionsCount = if (isChannel) {
                (messageObject.messageOwner.paid_message_stars + messageObject.messageOwner.reactions?.results?.sumOf { reaction -> reaction.count }.orZero()).takeIf { count -> !count.isZero() }
            } else {
                null
            },
            isOutgoing = messageObject.isOut
        )
    }

    /**
     * Builds the inner entry for a forwarded message, using the original message id, the original
     * sender when known and the message's own text and attachments.
     */
    private fun getForwardedMessage(
        messageObject: MessageObject,
        attachments: List<String>
    ): MessageForSummary? {
        return messageObject.messageOwner.fwd_from?.let { fwd ->
            val (sentById, senderUsername) = fwd.from_id?.let(::getSenderIdAndUsername) ?: (-1L to null)
            // An unknown original sender becomes -1 with no username. fromName is sent only when
            // it exists and no username was found.
            MessageForSummary(
                id = messageObject.messageOwner.fwd_msg_id,
                fromId = sentById,
                fromUsername = senderUsername,
                fromName = fwd.from_name.takeIf { fromChatTitle ->
                    fromChatTitle != null && senderUsername.isNullOrEmpty()
                },
                text = HtmlTextFormatter.applyTagsToFormattedText(
                    messageEntities = messageObject.messageOwner.entities,
                    originalMessage = messageObject.caption ?: messageObject.messageText!!,
                    notTranslate = false,
                    newlineToBr = false,
                    filter = htmlParsingMessageEntityFilter
                ),
                attachments = attachments,
                isOutgoing = messageObject.isOut
            )
        }
    }

    /**
     * The replied message is sent with plain text only and no attachments. An unresolvable sender
     * becomes -1.
     */
    private fun getReplyMessage(messageObject: MessageObject): MessageForSummary? {
        return messageObject.replyMessageObject?.let { replyMessageObject ->
            val (sentById, senderUsername) = (replyMessageObject.messageOwner.from_id ?: replyMessageObject.messageOwner.peer_id)
                ?.let(::getSenderIdAndUsername) ?: (-1L to null)
            MessageForSummary(
                id = replyMessageObject.id,
                fromId = sentById,
                fromUsername = senderUsername,
                text = replyMessageObject.messageText.toString(),
                isOutgoing = replyMessageObject.isOut
            )
        }
    }

    /**
     * Resolves a peer to an id and username. Users keep a positive id, while chats and channels
     * are negated. The username falls back to the first active entry of usernames. Any other peer
     * type throws.
     */
    private fun getSenderIdAndUsername(senderPeer: TLRPC.Peer): Pair<Long, String?> {
        return when {
            senderPeer is TLRPC.TL_peerUser -> {
                val dialogId = senderPeer.user_id
                val fromUser = messagesController.getUser(dialogId)
                dialogId to (fromUser?.username ?: fromUser?.usernames?.firstOrNull { username -> username.active }?.username)
            }

            // chat && channel have negative ids
            senderPeer is TLRPC.TL_peerChat -> {
                // Chats and channels are looked up by their positive id, and only the returned id
                // is negated.
                val dialogId = -senderPeer.chat_id
                val chat = messagesController.getChat(senderPeer.chat_id)
                dialogId to (chat?.username ?: chat?.usernames?.firstOrNull { username -> username.active }?.username)
            }

            senderPeer is TLRPC.TL_peerChannel -> {
                val dialogId = -senderPeer.channel_id
                val chat = messagesController.getChat(senderPeer.channel_id)
                dialogId to (chat?.username ?: chat?.usernames?.firstOrNull { username -> username.active }?.username)
            }

            else -> throw IllegalStateException("Unknown peer type")
        }
    }

    /**
     * Requests one page of 100 messages, starting after startFromMessageId (0 means the newest).
     * The classGuid lets didReceivedNotification route the result. The thread root id, or 0, and
     * the forum flag keep paging inside the current thread or topic.
     */
    private fun loadMessages(classGuid: Int, startFromMessageId: Int) {
        messagesController.loadMessages(
            dialogId,
            0L,
            true,
            100,
            startFromMessageId,
            0,
            false,
            0,
            classGuid,
            if (peerType == PeerType.USER) 2 else 0,
            0,
            0,
            threadMessageObject?.id.orZero(),
            0,
            0,
            forumTopic != null
        )
    }

    /**
     * Opens the assistant dialog. Any attached messages become pending history, and a first
     * outgoing message is built from the replied text and the input text, each section with a bold
     * header and a collapsed quote. That message also becomes the context sent when the chat
     * starts.
     */
    fun onAskAiClick(
        title: String,
        description: String,
        replyingMessage: MessageObject?,
        originalText: CharSequence?,
        attachedMessages: List<MessageObject>?,
        isChannelDirectMessages: Boolean,
        dialogType: DialogType?,
        analyticsOpenSource: AnalyticsEvent.AiAskAiAlertOpened.Source
    ) {
        AnalyticsManager.trackEvent(
            AnalyticsEvent.AiAskAiAlertOpened(
                source = analyticsOpenSource,
                isChannelDirectMessages = isChannelDirectMessages,
                dialogType = dialogType?.name
            )
        )
        this.title = title
        this.description = description
        isAiChatEmptyViewVisible = true
        viewState.showAiChatDialog()
        // Preselected messages go out as history with the chat start and count as attached right
        // away.
        if (attachedMessages != null) {
            aiChatHistoryContextToSend = createAiChatHistoryContextToSend(attachedMessages)
            askAiMessagesLoadingData.loadedMessages.addAll(attachedMessages)
        }
        lastAttachedHistoryMessagesCount = attachedMessages.orEmpty().size
        // No-forwards chats hide the history status row completely.
        aiChatHistoryAttachedItem = if (isNoForwardsChat()) {
            null
        } else {
            createAiChatHistoryAttachedItem()
        }
        val messageEntities = mutableListOf<TLRPC.MessageEntity>()
        val startMessageText = buildString {
            // For voice or round video replies the transcription is used, otherwise the caption.
            // Plain message text is not used, and an empty or blank result omits the reply
            // section.
            val replyingMessageText = replyingMessage?.let { replyMessage ->
                if (replyMessage.messageOwner != null && (replyMessage.isVoice || replyMessage.isRoundVideo) && !replyMessage.messageOwner.voiceTranscription.isNullOrEmpty()) {
                    replyMessage.messageOwner.voiceTranscription
                } else {
                    replyMessage.caption.takeIf { caption -> !caption.isNullOrEmpty() } ?: ""
                }
            }?.trim()
            if (!replyingMessageText.isNullOrEmpty()) {
                val offset = this.length
                append(resourceManager.getString(R_string.ai_chat_start_message_reply_to))
                // Entity offsets and lengths are measured in the builder's characters. With a
                // 9-character header and the reply text hi, bold covers 0 to 9 and the quote
                // covers 9 to 11.
                messageEntities += TLRPC.TL_messageEntityBold().apply {
                    this.offset = offset
                    this.length = this@buildString.length - offset
                }

                val textOffset = this.length
                append(replyingMessageText)
                messageEntities += TLRPC.TL_messageEntityBlockquote().apply {
                    this.collapsed = true
                    this.offset = textOffset
                    this.length = this@buildString.length - textOffset
                }
            }
            val messageText = originalText?.trim()
            if (!messageText.isNullOrEmpty()) {
                // The two sections are separated by a blank line only when the reply section was
                // written.
                if (length > 0) {
                    append("\n".repeat(2))
                }
                val offset = this.length
                append(resourceManager.getString(R_string.ai_chat_start_message_original_text))
                messageEntities += TLRPC.TL_messageEntityBold().apply {
                    this.offset = offset
                    this.length = this@buildString.length - offset
                }

                val textOffset = this.length
                append(originalText)
                messageEntities += TLRPC.TL_messageEntityBlockquote().apply {
                    this.collapsed = true
                    this.offset = textOffset
                    this.length = this@buildString.length - textOffset
                }
            }
        }

        // A non-empty start text becomes both the chat context and the first outgoing bubble.
        if (startMessageText.isNotEmpty()) {
            aiChatContextToSend = startMessageText
            aiChatItems.add(
                AiChatMessageItem.Message(
                    messageObject = createAiChatMessage(
                        isOutgoing = true,
                        text = startMessageText,
                        replyToMessageObject = null,
                        entities = messageEntities,
                        isLoading = false
                    )
                )
            )
        }

        // Menu items that act on text are enabled only when there is start text. Otherwise they
        // wait for the first sent message.
        hasAiChatProcessableText = startMessageText.isNotEmpty()
        checkMenuItems()
        renderAiChatItems()
    }

    fun sendAiChatTextMessage(text: String, replyToMessageObject: MessageObject?) {
        sendAiChatMessage(
            text = text,
            prompt = AiChatPrompt.Text(text),
            replyToMessageObject = replyToMessageObject
        )
    }

    /**
     * Shows a prompt as an outgoing bubble followed by a pending answer, then sends it. If the
     * newest message failed, the view is asked to confirm first, and the confirmation comes back
     * through sendAiChatMessageAfterFail.
     */
    private fun sendAiChatMessage(
        text: String,
        prompt: AiChatPrompt,
        replyToMessageObject: MessageObject?
    ) {
        val isLastMessageFailed = isLastMessageFailed()
        if (isLastMessageFailed) {
            viewState.showAiChatSendAfterFailConfirmationDialog(
                text = text,
                prompt = prompt,
                replyToMessageObject = replyToMessageObject
            )
        } else {
            // Only free-text prompts came from the input field, so only they clear it.
            if (prompt is AiChatPrompt.Text) {
                viewState.clearAiChatInput()
            }
            aiChatItems.add(
                AiChatMessageItem.Message(
                    messageObject = createAiChatMessage(
                        isOutgoing = true,
                        text = text,
                        replyToMessageObject = replyToMessageObject,
                        entities = emptyList(),
                        isLoading = false
                    )
                )
            )
            if (!hasAiChatProcessableText) {
                hasAiChatProcessableText = true
            }
            if (isAiChatEmptyViewVisible) {
                isAiChatEmptyViewVisible = false
            }
            // The pending answer row must be added before sending, because the answer handlers
            // always write into the last Message item.
            addNewAiChatPendingMessage()
            sendAiChatPrompt(prompt, quotedText = replyToMessageObject?.messageText?.toString())
        }
    }

    /**
     * Checks only the newest Message item and skips action rows. An empty list or a list of
     * actions only counts as not failed.
     */
    private fun isLastMessageFailed(): Boolean {
        if (aiChatItems.isEmpty()) {
            return false
        }
        for (index in aiChatItems.indices.reversed()) {
            val messageObject = (aiChatItems[index] as? AiChatMessageItem.Message)?.messageObject
            if (messageObject != null) {
                return messageObject.isSendError
            }
        }
        return false
    }

    /**
     * Creates a local chat bubble that is never sent as a Telegram message. It uses a fixed local
     * dialog, a negative id, and the current account or the bot as sender. Incoming bubbles force
     * an avatar, and a loading bubble flickers.
     */
    private fun createAiChatMessage(
        isOutgoing: Boolean,
        text: String,
        replyToMessageObject: MessageObject?,
        entities: List<TLRPC.MessageEntity>,
        isLoading: Boolean
    ): MessageObject {
        val selAccIndex = telegramGateway.selectedAccountIndex
        val message = TLRPC.TL_message()
        // Pre-decrement, so the first message gets id -1.
        message.id = --aiChatLastMessageId
        message.dialog_id = -1
        message.peer_id = TLRPC.TL_peerChat().apply {
            chat_id = -1000000
        }
        message.from_id = TLRPC.TL_peerUser().apply {
            user_id = if (isOutgoing) telegramGateway.selectedAccountId else AiChatHelper.getBotId()
        }
        message.entities = ArrayList(entities)
        message.message = text
        message.date = telegramGateway.currentTimeSeconds
        message.out = isOutgoing
        message.unread = false

        // The reply target is attached through the constructor, so the bubble shows the quoted
        // message.
        return MessageObject(selAccIndex, message, replyToMessageObject, true, false).apply {
            this.forceAvatar = !isOutgoing
            this.isFlickerLoading = isLoading
            markAsAiChatMessage()
        }
    }

    /**
     * Replaces the reply markup with one URL button that opens a deeplink. Buttons are measured
     * again so the layout includes them.
     */
    private fun addButtonToMessageObject(messageObject: MessageObject, buttonText: String, buttonUrl: String) {
        val button = TL_keyboard.TL_keyboardInlineButton()
        button.text = buttonText
        button.type = TL_keyboard.TL_inlineButtonTypeUrl().apply {
            url = buttonUrl
        }
        messageObject.messageOwner.reply_markup = MessageObject.createSingleButtonMarkup(button)
        messageObject.measureInlineBotButtons()
    }

    /**
     * Appends the flickering generating-response bubble that the answer handlers later fill, and
     * marks the answer as loading.
     */
    private fun addNewAiChatPendingMessage() {
        isAiChatResponseLoading = true
        aiChatItems.add(
            AiChatMessageItem.Message(
                messageObject = createAiChatMessage(
                    isOutgoing = false,
                    text = resourceManager.getString(R_string.ai_chat_generating_response),
                    replyToMessageObject = null,
                    entities = emptyList(),
                    isLoading = true
                )
            )
        )
        renderAiChatItems()
    }

    /**
     * Drops the newest Message item, which is the last answer, and asks the server for a new
     * version of lastAnswerId, sending settings only when they changed. The new answer id is then
     * polled as usual.
     */
    fun reGenerateLastAiChatAnswer() {
        removeLastMessageItem()
        addNewAiChatPendingMessage()
        val changedAiChatSettings = changedAiChatSettings
        val disposable = aiChatInteractor.reGenerateAnswer(
            aiChatId,
            lastAnswerId,
            changedAiChatSettings.takeIf { it != appliedAiChatSettings }
        )
            .observeOn(schedulersProvider.ui())
            .subscribe(
                {
                    when (it) {
                        is Result.Success -> {
                            appliedAiChatSettings = changedAiChatSettings
                            startCheckingAiAnswer(it.data)
                        }

                        is Result.Error -> {
                            onAiChatPromptProcessingError(null, it.error)
                        }
                        else -> Unit
                    }
                },
                {
                    onAiChatPromptProcessingError(it, null)
                }
            )
        autoDispose(disposable)
    }

    /**
     * Polls one answer. defer calls getAnswer again on every repeat, each repeat starts 1 second
     * after the previous call completes, and takeUntil stops after the first successful result
     * with a final status. Every result, including partial ones, is passed to
     * onAiChatAnswerSuccess.
     */
    private fun startCheckingAiAnswer(answerId: String) {
        lastAnswerId = answerId
        // Only one answer is polled at a time. Starting a new poll stops the previous one.
        aiChatAnswerCheckDisposable.dispose()
        val disposable = Observable.defer {
            aiChatInteractor.getAnswer(answerId)
        }
            .repeatWhen { observable ->
                observable.delay(1, TimeUnit.SECONDS, schedulersProvider.computation())
            }
            .takeUntil { result ->
                result is Result.Success && result.data.status.isFinal
            }
            .doOnDispose {
                // Any end of polling by disposal clears the loading flag.
                isAiChatResponseLoading = false
            }
            .observeOn(schedulersProvider.ui())
            .subscribe(
                { result ->
                    when (result) {
                        is Result.Success -> {
                            onAiChatAnswerSuccess(result.data)
                        }

                        is Result.Error -> {
                            onAiChatPromptProcessingError(
                                throwable = null,
                                errorModel = result.error
                            )
                        }
                        else -> Unit
                    }
                },
                { throwable ->
                    onAiChatPromptProcessingError(
                        throwable = throwable,
                        errorModel = null
                    )
                }
            )
        aiChatAnswerCheckDisposable = disposable
    }

    /**
     * Writes an answer into the newest Message item, which is the pending bubble. Partial text is
     * rendered while the answer is created or in progress, and the final statuses stop polling and
     * update the bubble.
     */
    private fun onAiChatAnswerSuccess(answer: AiChatAnswer) {
        val (text, entities) = if (answer.text.isEmpty()) {
            "" to arrayListOf<TLRPC.MessageEntity>()
        } else {
            HtmlTextFormatter.extractEntities(answer.text)
        }
        val lastMessageToRender = aiChatItems.filterIsInstance<AiChatMessageItem.Message>().last().messageObject
        when (answer.status) {
            // An empty partial text keeps the generating placeholder visible.
            AiChatAnswer.Status.CREATED, AiChatAnswer.Status.PROGRESS -> {
                if (text.isNotEmpty()) {
                    lastMessageToRender.applyNewTextWithEntities(text, entities)
                    renderAiChatItems()
                }
            }

            // Completion clears the stored prompt so retry has nothing to resend. A nextAnswerId
            // chains another pending bubble and a new poll, so one prompt can produce several
            // answers in a row.
            AiChatAnswer.Status.COMPLETED -> {
                aiChatAnswerCheckDisposable.dispose()
                isAiChatResponseLoading = false
                pendingAiChatPrompt = null
                lastMessageToRender.isFlickerLoading = false
                lastMessageToRender.applyNewTextWithEntities(text, entities)
                val nextAnswerId = answer.nextAnswerId
                if (nextAnswerId != null) {
                    addNewAiChatPendingMessage()
                    startCheckingAiAnswer(nextAnswerId)
                } else {
                    renderAiChatItems()
                }
            }

            // An interrupted answer keeps any text it has. Blank text is replaced by the
            // interrupted notice.
            AiChatAnswer.Status.INTERRUPTED -> {
                aiChatAnswerCheckDisposable.dispose()
                isAiChatResponseLoading = false
                lastMessageToRender.isFlickerLoading = false
                lastMessageToRender.applyNewTextWithEntities(
                    text.takeIf { it.isNotBlank() } ?: resourceManager.getString(R_string.ai_chat_generation_interrupted),
                    entities
                )
                renderAiChatItems()
            }

            // A failed answer keeps any text it has, or shows the generic error text, and is
            // marked as a send error so the next send asks for confirmation.
            AiChatAnswer.Status.FAILED -> {
                aiChatAnswerCheckDisposable.dispose()
                isAiChatResponseLoading = false
                lastMessageToRender.isFlickerLoading = false
                lastMessageToRender.applyNewTextWithEntities(
                    text.takeIf { it.isNotBlank() } ?: resourceManager.getString(R_string.common_error_unexpected),
                    entities
                )
                lastMessageToRender.messageOwner.send_state = MessageObject.MESSAGE_SEND_STATE_SEND_ERROR
                renderAiChatItems()
            }
        }
    }

    /**
     * Stops polling and, if the newest bubble is still loading, marks it as interrupted and
     * failed. With a known answer id it then asks the server to interrupt and afterwards sends any
     * prompt that was queued during the request.
     */
    fun interruptLastAiChatAnswer() {
        aiChatAnswerCheckDisposable.dispose()
        val lastMessageIndex = aiChatItems.indexOfLast { item -> item is AiChatMessageItem.Message }
        if (lastMessageIndex != -1) {
            val lastMessageToRender = (aiChatItems.getOrNull(lastMessageIndex) as? AiChatMessageItem.Message)?.messageObject
            lastMessageToRender?.let { message ->
                if (message.isFlickerLoading) {
                    message.applyNewTextWithEntities(
                        resourceManager.getString(R_string.ai_chat_generation_interrupted),
                        arrayListOf()
                    )
                    message.messageOwner.send_state = MessageObject.MESSAGE_SEND_STATE_SEND_ERROR
                }
                message.isFlickerLoading = false
            }
        } else {
            // The case with no Message item is reported to Crashlytics and otherwise ignored.
            val error = IllegalStateException("interruptLastAiChatAnswer lastMessageIndex is -1")
            FirebaseCrashlytics.getInstance().recordException(error)
        }
        renderAiChatItems()
        // With no answer id yet there is nothing to interrupt remotely.
        if (lastAnswerId.isEmpty()) return
        isAiChatAnswerInterrupting = true
        val alreadyPendingPrompt = pendingAiChatPrompt
        val disposable = aiChatInteractor.interruptAnswer(lastAnswerId)
            .doOnSubscribe { }
            .observeOn(schedulersProvider.ui())
            .subscribe(
                {
                    when (it) {
                        is Result.Success -> {
                            isAiChatAnswerInterrupting = false
                            // A changed pending prompt means sendAiChatPrompt stored a new prompt
                            // during the interrupt and returned early, so it is sent now.
                            if (alreadyPendingPrompt != pendingAiChatPrompt) {
                                pendingAiChatPrompt?.let { (prompt, quotedText) ->
                                    sendAiChatPrompt(prompt, quotedText)
                                }
                            }
                        }

                        is Result.Error -> {
                            isAiChatAnswerInterrupting = false
                            onAiChatPromptProcessingError(null, it.error)
                        }
                        else -> Unit
                    }
                },
                {
                    isAiChatAnswerInterrupting = false
                    onAiChatPromptProcessingError(it, null)
                }
            )
        autoDispose(disposable)
    }

    /**
     * Turns the newest Message item into a failed bubble. Quota and credit errors get a buy
     * button, while other errors use the throwable's message, then the error model's message, then
     * a generic text. The text is parsed for entities and the bubble is marked as a send error.
     */
    internal fun onAiChatPromptProcessingError(throwable: Throwable?, errorModel: ErrorModel? = null) {
        isAiChatResponseLoading = false
        val messageToRender = aiChatItems.filterIsInstance<AiChatMessageItem.Message>().last().messageObject
        messageToRender.isFlickerLoading = false
        // On a quota error, premium users get a buy-credits button. Everyone else gets an
        // increase-limits button that opens the premium purchase deeplink.
        var errorText = if (errorModel?.status == AiErrorStatus.ERR_QUOTA_LIMIT_EXCEEDED) {
            if (ForkPremiumHelper.isPremium()) {
                addButtonToMessageObject(
                    messageObject = messageToRender,
                    buttonText = resourceManager.getString(R_string.ai_credits_buy),
                    buttonUrl = aiChatBuyCreditsDeeplink
                )

                resourceManager.getString(R_string.ai_chat_limit_reached_premium_description)
            } else {
                val deeplink = aiChatBuyPremiumDeeplink
                addButtonToMessageObject(
                    messageObject = messageToRender,
                    buttonText = resourceManager.getString(R_string.common_increase_limits),
                    buttonUrl = deeplink
                )

                resourceManager.getString(R_string.ai_chat_limit_reached_default_description)
            }
        } else if (errorModel?.status == AiErrorStatus.ERR_NOT_ENOUGH_AI_CREDITS) {
            addButtonToMessageObject(
                messageObject = messageToRender,
                buttonText = resourceManager.getString(R_string.ai_credits_buy),
                buttonUrl = aiChatBuyCreditsDeeplink
            )

            resourceManager.getString(R_string.ai_chat_limit_reached_default_description)
        } else {
            throwable?.getMessage(resourceManager) ?: errorModel?.getMessage(resourceManager) ?: resourceManager.getString(R_string.common_error_unexpected)
        }
        // getEntities works on the array in place, so the parsed text is read back from it. An
        // empty result falls back to the generic error without entities.
        val entities = arrayOf<CharSequence?>(errorText)
        val botEntities = mediaDataController().getEntities(entities, true)
        val text = entities.firstOrNull()
        if (text.isNullOrEmpty()) {
            errorText = resourceManager.getString(R_string.common_error_unexpected)
            botEntities.clear()
        } else {
            errorText = text.toString()
        }
        messageToRender.applyNewTextWithEntities(errorText, botEntities)
        messageToRender.messageOwner.send_state = MessageObject.MESSAGE_SEND_STATE_SEND_ERROR
        renderAiChatItems()
    }

    /**
     * Records the hint as shown. The next two methods do the same for their own hints.
     */
    fun onAiChatSettingsHintShown() {
        hintsPreferenceHelper.onHintShown(Hint.AiChat.Settings)
    }

    fun onAiChatAttachHistoryHintShown() {
        hintsPreferenceHelper.onHintShown(Hint.AiChat.AttachChatHistory)
    }

    fun onAiChatApplyResponseHintShown() {
        hintsPreferenceHelper.onHintShown(Hint.AiChat.ApplyResponse)
    }

    /**
     * Builds the assistant menu once both the history options and the settings options have
     * produced a non-empty list. Each settings group becomes a submenu with an info block, default
     * options are checked, and the history submenu is added except in no-forwards chats.
     */
    private fun checkMenuItems() {
        val disposable = Single.zip(
            AiChatHelper.getChatHistoryOptionsObservable()
                .filter(List<AiChatHistoryOption>::isNotEmpty)
                .firstOrError(),
            AiChatHelper.getChatSettingOptionsObservable()
                .filter { it.isNotEmpty() }
                .firstOrError()
        ) { historyOptions, settingsOptions ->
            historyOptions to settingsOptions
        }
            .observeOn(schedulersProvider.ui())
            .subscribe(
                { (historyOptions, settingsOptions) ->
                    aiChatSettingsOptions = settingsOptions
                    // Group submenus follow the order of the settings map, and a Gap is inserted
                    // at position 3 of that list.
                    aiChatSettingsMenuItems = settingsOptions.map { (groupType, options) ->
                        MenuItem.Option(
                            id = groupType.name,
                            title = resourceManager.getString(groupType.nameResId),
                            icon = MenuItem.IconType.DrawableResource(groupType.iconResId),
                            subItems = options.map { option ->
                                if (option.isDefault) {
                                    // Default options overwrite any earlier check for their group
                                    // while the menu is being built.
                                    checkedMenuItems[groupType.name] = option.id
                                }
                                MenuItem.Option(
                                    id = option.id,
                                    title = option.name,
                                    icon = MenuItem.IconType.Remote(option.iconUrl),
                                    isPremiumLocked = option.isPremiumLocked
                                )
                            } +
                                MenuItem.Gap +
                                MenuItem.InfoBlock(resourceManager.getString(groupType.infoTextResId))
                        )
                    }.toMutableList<MenuItem>().apply {
                        add(3, MenuItem.Gap)
                    }
                    updateCheckedMenuItems()
                    aiChatHistoryOptions = historyOptions
                    // No-forwards chats get no history menu, so aiChatHistoryMenuItem stays null
                    // and history clicks fall through.
                    if (isNoForwardsChat()) {
                        viewState.updateAiChatMenuItems(
                            items = aiChatSettingsMenuItems,
                            historyItem = null
                        )
                    } else {
                        val historyMenuItem = MenuItem.Option(
                            id = "history",
                            title = resourceManager.getString(R_string.ai_chat_setting_history),
                            icon = MenuItem.IconType.DrawableResource(R.drawable.fork_ic_ai_history),
                            subItems = historyOptions
                                .map { option ->
                                    MenuItem.Option(
                                        id = option.id,
                                        title = option.name,
                                        icon = MenuItem.IconType.Remote(option.iconUrl)
                                    )
                                } +
                                MenuItem.Gap +
                                MenuItem.InfoBlock(resourceManager.getString(R_string.ai_chat_setting_history_info))
                        )
                        viewState.updateAiChatMenuItems(
                            items = aiChatSettingsMenuItems + historyMenuItem,
                            historyItem = historyMenuItem
                        )
                        aiChatHistoryMenuItem = historyMenuItem
                    }
                },
                { throwable ->
                    Timber.e(throwable, "Failed to get AI chat settings")
                }
            )
        autoDispose(disposable)
    }

    /**
     * Shows the unread-summary hint while preferences allow it, at most until this presenter
     * records it as shown.
     */
    fun checkUnreadMessagesSummaryHint() {
        if (hintsPreferenceHelper.shouldShowHint(Hint.UnreadMessagesSummary) && !isUnreadMessagesSummaryHintShown) {
            viewState.showUnreadMessagesSummaryHint()
        }
    }

    fun onUnreadMessagesSummaryHintShown() {
        if (!isUnreadMessagesSummaryHintShown) {
            isUnreadMessagesSummaryHintShown = true
            hintsPreferenceHelper.onHintShown(Hint.UnreadMessagesSummary)
        }
    }

    /**
     * The settings hint wins in no-forwards chats, or when it has been shown no more often than
     * the attach-history hint. For example, with 1 against 2 showings it wins. Otherwise the
     * attach hint is tried.
     */
    fun checkAiChatSettingsHint() {
        if (hintsPreferenceHelper.shouldShowHint(Hint.AiChat.Settings) && (isNoForwardsChat() || isAiChatAttachHintPrioritized())) {
            viewState.showAiChatSettingsHint()
        } else {
            checkAiChatAttachHistoryHint()
        }
    }

    fun checkAiChatAttachHistoryHint() {
        if (hintsPreferenceHelper.shouldShowHint(Hint.AiChat.AttachChatHistory) && !isNoForwardsChat()) {
            viewState.showAiChatAttachHistoryHint()
        }
    }

    /**
     * The apply-response hint is shown only where messages can be sent.
     */
    fun checkAiChatApplyResponseHint() {
        if (hintsPreferenceHelper.shouldShowHint(Hint.AiChat.ApplyResponse) && canSendMessage) {
            viewState.showAiChatApplyResponseHint()
        }
    }

    /**
     * Ties go to the settings hint, so the two hints take turns.
     */
    private fun isAiChatAttachHintPrioritized() = hintsPreferenceHelper.getHintShownTimes(Hint.AiChat.Settings) <= hintsPreferenceHelper.getHintShownTimes(Hint.AiChat.AttachChatHistory)

    private fun updateCheckedMenuItems() {
        viewState.updateCheckedMenuItems(checkedMenuItems)
    }

    /**
     * Resends the stored prompt in place of the failed answer bubble. Nothing happens when no
     * prompt is stored.
     */
    fun retryLastAiChatPrompt() {
        pendingAiChatPrompt?.let { (prompt, quotedText) ->
            removeLastMessageItem()
            addNewAiChatPendingMessage()
            sendAiChatPrompt(prompt, quotedText)
        }
    }

    /**
     * Removes the newest Message item and leaves action rows in place.
     */
    private fun removeLastMessageItem() {
        val lastMessageItemIndex = aiChatItems.indexOfLast { item -> item is AiChatMessageItem.Message }
        aiChatItems.removeAt(lastMessageItemIndex)
    }

    /**
     * Adjustment and tone choices send a prompt at once, with visible text. Interaction, role and
     * model choices only change the settings sent with the next request. A history choice starts
     * attaching history of that option's size.
     */
    fun onAiChatSettingItemClick(itemId: String, parentItemId: String) {
        when (AiChatSettingsGroupType.getByName(parentItemId)) {
            // Option ids not found in the loaded options are ignored for prompt groups.
            AiChatSettingsGroupType.ADJUSTMENTS -> {
                AnalyticsManager.trackEvent(AnalyticsEvent.AiAskAiAlertImproveTextSelected(itemId))
                aiChatSettingsOptions[AiChatSettingsGroupType.ADJUSTMENTS]?.firstOrNull { option ->
                    option.id == itemId
                }?.let { option ->
                    sendAiChatMessage(option.name, AiChatPrompt.Adjustment(option.id), null)
                }
            }

            AiChatSettingsGroupType.TONES -> {
                AnalyticsManager.trackEvent(AnalyticsEvent.AiAskAiAlertToneSelected(itemId))
                aiChatSettingsOptions[AiChatSettingsGroupType.TONES]?.firstOrNull { option ->
                    option.id == itemId
                }?.let { option ->
                    sendAiChatMessage(
                        resourceManager.getString(R_string.ai_chat_tone_changed, option.name),
                        AiChatPrompt.Tone(option.id),
                        null
                    )
                }
            }

            // Settings groups record the choice locally and add an action row. The server receives
            // it only with the next request.
            AiChatSettingsGroupType.INTERACTIONS -> {
                AnalyticsManager.trackEvent(AnalyticsEvent.AiAskAiAlertActionSelected(itemId))
                onSelectableMenuItemClick(itemId, AiChatSettingsGroupType.INTERACTIONS)
                changedAiChatSettings = changedAiChatSettings.copy(interactionType = itemId)
            }

            AiChatSettingsGroupType.ROLES -> {
                AnalyticsManager.trackEvent(AnalyticsEvent.AiAskAiAlertRoleSelected(itemId))
                onSelectableMenuItemClick(itemId, AiChatSettingsGroupType.ROLES)
                changedAiChatSettings = changedAiChatSettings.copy(roleType = itemId)
            }

            AiChatSettingsGroupType.MODELS -> {
                AnalyticsManager.trackEvent(AnalyticsEvent.AiAskAiAlertModelSelected(itemId))
                onSelectableMenuItemClick(itemId, AiChatSettingsGroupType.MODELS)
                changedAiChatSettings = changedAiChatSettings.copy(modelType = itemId)
            }

            else -> {
                // The previous history choice is saved first so that a failed attach can restore
                // it.
                val historyMenuItem = aiChatHistoryMenuItem
                if (historyMenuItem != null && parentItemId == historyMenuItem.id) {
                    AnalyticsManager.trackEvent(AnalyticsEvent.AiAskAiAlertHistorySelected(itemId))
                    val option = aiChatHistoryOptions.firstOrNull { historyOption ->
                        historyOption.id == itemId
                    } ?: return
                    lastCheckedHistoryMenuItemId = checkedMenuItems[historyMenuItem.id]
                    checkedMenuItems[historyMenuItem.id] = itemId
                    updateCheckedMenuItems()
                    startAttachAiChatHistoryFlow(option.messagesCount)
                }
            }
        }
    }

    /**
     * Checks the option in its group and adds a non-clickable row announcing the change. Ids not
     * found among the group's options are ignored.
     */
    fun onSelectableMenuItemClick(id: String, groupType: AiChatSettingsGroupType) {
        aiChatSettingsOptions[groupType]?.firstOrNull { option ->
            option.id == id
        }?.let { option ->
            checkedMenuItems[groupType.name] = id
            updateCheckedMenuItems()
            // Action rows get increasing ids starting at 1, separate from message ids.
            aiChatItems.add(
                AiChatMessageItem.Action(
                    id = ++aiChatLastActionId,
                    text = resourceManager.getString(
                        R_string.ai_chat_setting_changed,
                        resourceManager.getString(groupType.nameResId),
                        option.name
                    ),
                    isClickable = false
                )
            )
            renderAiChatItems()
        }
    }

    /**
     * Renders the history status row first, then the chat items, then the Empty item while no
     * message has been sent.
     */
    private fun renderAiChatItems() {
        val actionItems = listOfNotNull(aiChatHistoryAttachedItem)
        val chatActionsAndItems = actionItems + aiChatItems
        val emptyItem = AiChatMessageItem.Empty
        val items = if (isAiChatEmptyViewVisible) {
            chatActionsAndItems + emptyItem
        } else {
            chatActionsAndItems
        }
        // The message-sending groups are enabled only when there is text to work on and no answer
        // is loading.
        viewState.renderAiChatItems(
            items = items,
            lastMessageId = aiChatLastMessageId,
            isLoading = isAiChatResponseLoading,
            disabledMenuItemIds = if (hasAiChatProcessableText && !isAiChatResponseLoading) emptyList() else disableableMenuItemIds
        )
    }

    /**
     * Removes the failed exchange before sending again. Walking back from the end, it drops failed
     * incoming bubbles and then the outgoing message they answered. For example, out A, in ok, out
     * B, in failed becomes out A, in ok, and then the new message is sent.
     */
    fun sendAiChatMessageAfterFail(text: String, prompt: AiChatPrompt, replyToMessageObject: MessageObject?) {
        var lastMessageIndex = aiChatItems.lastIndex
        var isSearchFinished = false
        var isFailedMessageRemoved = false
        // removes the failed answers and the outgoing message they belong to
        while (lastMessageIndex >= 0 && !isSearchFinished) {
            val messageObject = (aiChatItems[lastMessageIndex] as? AiChatMessageItem.Message)?.messageObject
            if (messageObject != null) {
                if (messageObject.isOut) {
                    aiChatItems.removeAt(lastMessageIndex)
                    isSearchFinished = true
                } else if (messageObject.isSendError) {
                    aiChatItems.removeAt(lastMessageIndex)
                    isFailedMessageRemoved = true
                } else if (isFailedMessageRemoved) {
                    isSearchFinished = true
                }
            }
            lastMessageIndex--
        }
        sendAiChatMessage(text, prompt, replyToMessageObject)
    }

    /**
     * Opens the balance dialog with the last known balance.
     */
    fun onAiCreditsBalanceClick(analyticsOpenSource: AnalyticsEvent.AiBalanceOpenSource) {
        viewState.showAiCreditsBalanceDialog(AiChatHelper.getLastBalanceValue(), analyticsOpenSource)
    }

    /**
     * A null source means the dialog should not reopen.
     */
    fun onAiCreditsBalanceDialogDismiss(source: AnalyticsEvent.AiBalanceOpenSource?) {
        aiCreditsBalanceDialogReopenSource = source
    }

    /**
     * Refreshes the balance display and reopens the dialog when it was dismissed with a source.
     * The source is not cleared here.
     */
    fun checkAiCreditsBalanceDialogReopen() {
        viewState.renderAiCreditsBalance(AiChatHelper.getLastBalanceValue())
        aiCreditsBalanceDialogReopenSource?.let { analyticsOpenSource ->
            viewState.showAiCreditsBalanceDialog(AiChatHelper.getLastBalanceValue(), analyticsOpenSource)
        }
    }

    /**
     * Maps the credits deeplinks to the balance dialog, free credits and purchase. Other params
     * are ignored.
     */
    fun checkAiDeeplinkParams(deepLinkParams: DeepLinkParams?) {
        when (deepLinkParams) {
            DeepLinkParams.AiChatCredits.Economy -> {
                onAiCreditsBalanceClick(AnalyticsEvent.AiBalanceOpenSource.DEEPLINK)
            }
            DeepLinkParams.AiChatCredits.Free -> {
                onGetFreeAiCreditsClick()
            }
            DeepLinkParams.AiChatCredits.Purchase -> {
                onPurchaseAiCreditsClick()
            }
            else -> {}
        }
    }

    /**
     * Google Play builds use the in-app purchase dialog. Other builds use cached alternative
     * payment data, or fetch it behind a loading dialog and fall back to the purchase dialog on an
     * error result.
     */
    fun onPurchaseAiCreditsClick() {
        if (isGooglePlayEdition()) {
            viewState.showAiCreditsPurchaseDialog()
        } else {
            AiChatHelper.getCreditsAltPaymentData()?.let { altPaymentData ->
                viewState.startAlternativePaymentFlow(altPaymentData)
            } ?: run {
                val altPaymentDataDisposable = AiChatHelper.getAltPaymentDataWithUpdateObservable()
                    .observeOn(schedulersProvider.ui())
                    .withLoadingDialog(viewState)
                    .subscribe(
                        { result ->
                            when (result) {
                                is Result.Success -> viewState.startAlternativePaymentFlow(result.data)
                                is Result.Error -> viewState.showAiCreditsPurchaseDialog()
                                is Result.Loading -> Unit
                            }
                        },
                        { throwable ->
                            Timber.e(throwable, "Failed to get alt payment data")
                        }
                    )
                autoDispose(altPaymentDataDisposable)
            }
        }
    }

    /**
     * Prompt actions are handed to the view for editing. Other actions send their command directly
     * and are tracked as started.
     */
    fun onAiActionSelected(action: AiBotChatAction) {
        AnalyticsManager.trackEvent(
            AnalyticsEvent.AiBotMenuActionSelected(action.id)
        )
        if (action.isPrompt) {
            viewState.renderSelectedAiPrompt(action)
        } else {
            AnalyticsManager.trackEvent(
                AnalyticsEvent.AiBotActionStarted(action.id)
            )
            viewState.sendCommand(action.command)
        }
    }

    /**
     * Resets the chat so that the next prompt starts a new remote chat. Settings, the history row
     * and the id counters are not reset.
     */
    fun onAiChatFinished() {
        aiChatContextToSend = null
        aiChatId = ""
        aiChatItems.clear()
        checkedMenuItems.clear()
    }

    /**
     * Tracks the accepted rewarded offer, then either initializes the ads SDK first or starts the
     * rewarded flow at once. Both paths report back to onGetFreeAiCreditsClickResult.
     */
    fun onGetFreeAiCreditsClick() {
        val placement = AdPlacement.AI_CREDITS
        AdsRewardHelper.trackRewardedOfferAccepted(placement)
        if (AdsManager.isStopped && AdsRewardHelper.isAdsSDKNeedInitialize()) {
            AdsRewardHelper.wantInitAdSdk(placement, ::onGetFreeAiCreditsClickResult)
        } else {
            AdsRewardHelper.startShowingRewardedFlow(placement, true, ::onGetFreeAiCreditsClickResult)
        }
    }

    /**
     * The text returned by the rewarded flow is shown as an error bulletin.
     */
    private fun onGetFreeAiCreditsClickResult(errorText: String?) {
        viewState.showErrorBulletin(errorText!!)
    }

    /**
     * Paging state of one loading flow. The class guid is generated when the instance is created,
     * and copy keeps it, so a flow keeps the same guid for the presenter's whole life. copy also
     * keeps the same loadedMessages list.
     */
    private data class MessagesLoadingData(
        val loadedMessages: MutableList<MessageObject> = mutableListOf(),
        val classGuid: Int = ConnectionsManager.generateClassGuid(),
        val isLoadingMessages: Boolean = false,
        val timeoutDisposable: Disposable = Disposables.disposed()
    ) {
        /**
         * Events are accepted only while loading and only for this flow's guid, so pages arriving
         * after a timeout are dropped.
         */
        fun isEventReceiver(classGuid: Int) = isLoadingMessages && this.classGuid == classGuid
    }

    /**
     * Marker error for retryAdvanced. Only failures wrapped in this type are retried.
     */
    private class ServiceFailureError(message: String) : Throwable(message)
}
