/*
 * Keeps bookmarks as messages in one forum chat whose id is stored in preferences. It also holds
 * an in-memory cache from message id to source data and an index of bookmarked message ids per
 * dialog. onCreate and onUserChanged attach NotificationCenter observers and, when a chat exists
 * and the user is premium, wait for the remote sync state; onSyncStateLoaded writes that state to
 * the database through BookmarksInteractor and reports the result through syncCompletionCallback.
 * Saving a bookmark takes two steps: onMessageSavingBookmarksStarted records a pending entry under
 * the local send id, and the messageReceivedByServer handler stores it under the server id.
 * createBookmarksChat builds the chat, enables forum mode, optionally archives it, and completes
 * once topics are available, while clearCache tears down the observers, caches, pending work and
 * subscriptions of one account.
 */
package com.dalsaLix.utils.helper

import android.content.Context
import android.os.Bundle
import com.dalsaLix.fork.enums.DialogsFolder
import com.dalsaLix.fork.extensions.forkController
import com.dalsaLix.fork.extensions.notificationCenter
import com.dalsaLix.fork.extensions.otherManager
import com.dalsaLix.fork.extensions.otherSettings
import com.dalsaLix.fork.extensions.runOnUI
import com.dalsaLix.fork.extensions.userConfig
import com.dalsaLix.fork.utils.Callbacks.Callback
import com.dalsaLix.fork.utils.Callbacks.Callback1
import com.dalsaLix.gateway.TelegramControllersGateway
import com.dalsaLix.mapper.chat.mapToTelegramReadyData
import com.dalsaLix.model.chat.BookmarkMessageSourceData
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.mapper.sync.mapToDomain
import com.dalsaLix.storage.data.mapper.sync.mapToSyncState
import com.dalsaLix.storage.data.utils.extentions.autoDispose
import com.dalsaLix.storage.data.utils.extentions.isZero
import com.dalsaLix.storage.data.utils.extentions.lazyVar
import com.dalsaLix.storage.data.utils.extentions.putBoolean
import com.dalsaLix.storage.data.utils.extentions.unsafeLazy
import com.dalsaLix.storage.domain.interactor.bookmarks.BookmarksInteractor
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.model.bookmarks.BookmarkMessage
import com.dalsaLix.storage.domain.model.sync.SyncState
import com.dalsaLix.storage.domain.model.sync.bookmarks.BookmarkedMessageState
import com.dalsaLix.storage.domain.model.sync.bookmarks.BookmarksState
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.ui.bookmarks.BookmarksIntroBottomSheet
import com.dalsaLix.utils.extentions.rx.subscribeWithErrorHandle
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.DialogObject
import org.telegram.messenger.MessageObject
import org.telegram.messenger.MessagesController
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.R
import org.telegram.messenger.UserConfig
import org.telegram.tgnet.ConnectionsManager
import org.telegram.tgnet.TLRPC
import org.telegram.ui.ChatActivity
import org.telegram.ui.Components.Forum.ForumUtilities
import org.telegram.ui.LaunchActivity

/**
 * A single shared instance whose state belongs to the selected account; clearCache resets most of
 * it when the helper is destroyed or the account changes.
 */
object BookmarksHelper : KoinComponent, NotificationCenter.NotificationCenterDelegate {

    internal val taggedTimber = TaggedTimber("Bookmarks")

    private val bookmarksInteractor: BookmarksInteractor by inject()
    private val preferenceHelper: PreferenceHelper by inject()
    private val schedulersProvider: SchedulersProvider by inject()
    private val resourceManager: ResourceManager by inject()
    private val telegramControllersGateway: TelegramControllersGateway by inject()

    /**
     * Resolved through the gateway on every access rather than stored, so each call uses whatever
     * controller the gateway returns at that moment.
     */
    internal val messagesController: MessagesController
        get() = telegramControllersGateway.getMessagesController()

    internal val notificationCenter: NotificationCenter
        get() = telegramControllersGateway.getNotificationCenter()

    private val connectionsManager: ConnectionsManager
        get() = telegramControllersGateway.getConnectionsManager()

    /**
     * Observers kept for the account's whole session. dialogsNeedReload and
     * messageReceivedByServer are attached only on demand, by chat creation and by pending
     * bookmarks.
     */
    private val notificationCenterEvents = intArrayOf(
        NotificationCenter.dialogDeleted,
        NotificationCenter.forkPremiumActivated,
    )

    /**
     * The in-flight wait started by waitForSyncWithTimeout; it is disposed before a new wait
     * starts and in clearCache.
     */
    private var initializationDisposable: Disposable? = null
    private val connectionDelegate by unsafeLazy { createConnectionNotificationsDelegate() }
    private val subscriptions = CompositeDisposable()

    /**
     * The last BookmarksState pushed to or received from sync. applySyncState uses it to drop
     * repeated pushes, and it is reported back when the remote state is missing.
     */
    internal var lastSyncedBookmarksState: BookmarksState? = null

    /**
     * Bookmarks whose messages have been sent but not yet confirmed, keyed by the local send id
     * until messageReceivedByServer supplies the server id.
     */
    private val pendingBookmarks = ConcurrentHashMap<Int, BookmarkMessage>()
    /**
     * Keyed by message id: the local id while a save is pending, and the stored id for entries
     * that loadBookmarksForMessages loads.
     */
    private val bookmarksCache = ConcurrentHashMap<Int, BookmarkMessageSourceData>()
    /**
     * Maps a dialog id, derived from the bookmark's original peer, to the message ids bookmarked
     * from it; the sets are concurrent key sets so callers can add to them from any thread.
     */
    internal val bookmarkedMessageIdsByDialog = ConcurrentHashMap<Long, MutableSet<Int>>()
    /**
     * True while this object is attached to messageReceivedByServer; it prevents a second
     * registration and lets the last confirmation detach the observer.
     */
    private var isTrackingEnabled = false

    /**
     * Read from preferences on first access, and every assignment is written back to preferences;
     * -1 means no bookmarks chat exists, and every flow below checks for it.
     */
    @JvmStatic
    var chatId: Long by lazyVar({ preferenceHelper.bookmarksChatId }) { value -> preferenceHelper.bookmarksChatId = value }
        private set

    /**
     * Together with isWaitingForActivation, this lets onUserChanged tell a call made before any
     * init apart from the activation of a client that onCreate had to skip.
     */
    private var isActivated: Boolean = false
    private var isWaitingForActivation: Boolean = false

    /**
     * Set only when a premium user deletes the chat; the next onSyncStateLoaded consumes it so it
     * can ignore a server state that still points at that chat.
     */
    private var deletedBookmarksChatId: Long? = null
    /**
     * A newly created chat that is waiting to be moved to the archive once dialog filters and the
     * dialog itself are loaded.
     */
    private var pendingArchiveChatId: Long? = null
    private var dialogBookmarksCheckDisposable: Disposable? = null
    /**
     * Installed by waitForSyncWithTimeout and called at most once per load by onSyncStateLoaded,
     * which then clears it; true means the sync succeeded.
     */
    internal var syncCompletionCallback: ((success: Boolean) -> Unit)? = null

    /**
     * Starts from the account's settings; each assignment is persisted through editSettings and
     * logged.
     */
    @JvmStatic
    var isMessageButtonEnabled: Boolean by lazyVar({ otherSettings().isMessageBookmarkButtonEnabled }) { value ->
        otherManager().editSettings { setMessageBookmarkButtonEnabled(value) }

        taggedTimber.d("isMessageBookmarkButtonEnabled changed, value: $value")
    }

    @JvmStatic
    fun onCreate() {
        taggedTimber.d("Init, current chatId: $chatId")

        userConfig().let {
            // With an inactive client, nothing is registered and the flag records that
            // onUserChanged must finish the setup later.
            if (!it.isClientActivated) {
                isWaitingForActivation = true
                taggedTimber.d("Client is not activated, skip")
                return
            }
            isWaitingForActivation = false
            isActivated = true
        }

        // Observers are attached before the chat init, so a dialog deletion or a premium
        // activation during init is still handled.
        notificationCenter.addObservers(this, notificationCenterEvents)
        initializeBookmarksChat()
    }

    @JvmStatic
    fun onDestroy() {
        taggedTimber.d("onDestroy")

        clearCache(notificationCenter)
    }

    @JvmStatic
    @JvmOverloads
    fun onUserChanged(
        previousUserIndex: Int? = null,
    ) {
        // previousUserIndex is null when this is called without a real switch. Such a call
        // proceeds only if onCreate deferred for an inactive client, for example when activation
        // finishes later; otherwise it is skipped.
        when {
            previousUserIndex == null && !isActivated && !isWaitingForActivation -> {
                taggedTimber.d("User change triggered before init, skip")
                return
            }
            previousUserIndex == null && isActivated -> {
                taggedTimber.d("User changed, previousUserIndex: $previousUserIndex, isActivated: $isActivated, skip")
                return
            }
        }

        // By now UserConfig points at the new account, so userConfig(), otherSettings() and the
        // gateway getters below refer to it.
        val newUserIndex = UserConfig.selectedAccount
        taggedTimber.d("User changed, newUserIndex: $newUserIndex")

        previousUserIndex?.let {
            taggedTimber.d(
                "User changed, previousUserIndex: $previousUserIndex, " +
                    "previousUserId: ${UserConfig.getInstance(previousUserIndex).clientUserId}, ",
            )
        }

        userConfig().let {
            if (!it.isClientActivated) {
                isWaitingForActivation = true
                taggedTimber.d("Client is not activated, skip")
                return
            }

            // Finishes the activation that onCreate skipped, so later calls with a null index take
            // the isActivated branch.
            if (isWaitingForActivation) {
                isWaitingForActivation = false
                isActivated = true
            }
        }

        // Loads the new account's setting; the setter also writes it back through editSettings.
        isMessageButtonEnabled = otherSettings().isMessageBookmarkButtonEnabled

        // Clears state and removes this object from the previous account's notification center, so
        // no observer stays attached to that account.
        previousUserIndex?.let { userIndex ->
            clearCache(telegramControllersGateway.getNotificationCenter(userIndex))
        }

        notificationCenter.addObservers(this, notificationCenterEvents)

        taggedTimber.d("Preparing to switch old chatId: $chatId")

        // Re-reads preferences and replaces the lazily held id of the previous account; the setter
        // stores the same value back.
        chatId = preferenceHelper.bookmarksChatId

        taggedTimber.d("Switched to chatId: $chatId")

        initializeBookmarksChat()
    }

    override fun didReceivedNotification(
        id: Int,
        account: Int,
        vararg args: Any?,
    ) {
        // dialogsNeedReload and messageReceivedByServer arrive only while they are attached on
        // demand, by chat creation and by pending bookmarks.
        when (id) {
            NotificationCenter.dialogDeleted -> handleDialogDeleted(args)
            NotificationCenter.dialogsNeedReload -> checkAndArchiveBookmarksChat()
            NotificationCenter.messageReceivedByServer -> handleMessageReceivedByServer(args, account)
            NotificationCenter.forkPremiumActivated -> handlePremiumActivated()
        }
    }

    internal fun syncCurrentState() {
        // Only premium users push bookmark state to sync.
        if (!ForkPremiumHelper.isPremium()) {
            taggedTimber.d("sync bookmarks state dropped because user is not premium")
            return
        }

        // Captured before the async query, so the pushed state names the chat the bookmarks were
        // read from, even if chatId changes while the query runs.
        val currentChatId = chatId
        bookmarksInteractor
            .getAllBookmarks(currentChatId)
            .subscribeWithErrorHandle({ bookmarks ->
                applySyncState(currentChatId, bookmarks.map { it.mapToSyncState() })
            })
            .autoDispose(subscriptions)
    }

    internal fun applySyncState(
        peerId: Long,
        bookmarkedMessages: List<BookmarkedMessageState>,
    ) {
        val bookmarksState = BookmarksState(
            peerId = peerId,
            bookmarkedMessages = bookmarkedMessages,
        )

        // The state is compared with ==, so pushing the same peer and list twice sends nothing the
        // second time.
        if (bookmarksState == lastSyncedBookmarksState) {
            taggedTimber.d("apply sync state dropped because state is the same")
            return
        }

        lastSyncedBookmarksState = bookmarksState

        // lastSyncedBookmarksState is updated before the push, so a repeated call with the same
        // data is dropped even while the push is still running.
        forkController().applySyncState(
            SyncState(
                bookmarksState = bookmarksState,
            ),
        )

        taggedTimber.d("applied sync state: ${bookmarksState.bookmarkedMessages.size} bookmarks")
    }

    @JvmStatic
    fun onSyncStateLoaded(state: BookmarksState?, missingSyncState: SyncState) {
        // After a deletion, a loaded state for the deleted chat (say peerId 100 with
        // deletedBookmarksChatId 100) is ignored. The callback is not invoked then, so a waiting
        // waitForSyncWithTimeout ends only by its timeout.
        val deletedChatId = deletedBookmarksChatId
        if (deletedChatId != null) {
            taggedTimber.d("Retrieved sync state while have deleted chat: $deletedChatId")
            deletedBookmarksChatId = null

            if (state != null && state.peerId == deletedChatId) {
                taggedTimber.d(
                    "Retrieved sync state chat matches already deleted, skip | state: $state, deletedId: $deletedChatId",
                )
                return
            }
        }

        // With no remote state, the caller gets the local state in its place and the wait reports
        // failure.
        if (state == null) {
            missingSyncState.bookmarksState = lastSyncedBookmarksState
            syncCompletionCallback?.invoke(false)
            syncCompletionCallback = null
            return
        }

        // A state that differs from the last one is adopted: a different peer replaces chatId and
        // drops pending bookmarks, because they target the old chat.
        if (lastSyncedBookmarksState != state) {
            val currentChatId = chatId
            val peerId = state.peerId
            if (currentChatId != peerId) {
                clearPendingBookmarks("chatId change from $currentChatId to $peerId")
                chatId = peerId
            }

            // lastSyncedBookmarksState and the callback are updated only after the database insert
            // succeeds, on the UI thread; if the insert fails, both stay unchanged.
            bookmarksInteractor
                .addBookmarks(state.bookmarkedMessages.map { it.mapToDomain(peerId) })
                .observeOn(schedulersProvider.ui())
                .subscribeWithErrorHandle({
                    lastSyncedBookmarksState = state
                    taggedTimber.d("applied remote sync state for chatId: $peerId")
                    syncCompletionCallback?.invoke(true)
                    syncCompletionCallback = null
                })
                .autoDispose(subscriptions)
            return
        }

        // The state equals what is already known, so the result depends only on whether a
        // bookmarks chat exists.
        syncCompletionCallback?.invoke(chatId != -1L)
        syncCompletionCallback = null
    }

    /**
     * Cache first, then the database for the rest. Example: for ids [1,2,3] with 2 cached, 1 and 3
     * are queried; if 3 cannot be mapped, the result is {2,1}.
     */
    fun loadBookmarksForMessages(messageIds: List<Int>): Single<Map<Int, BookmarkMessageSourceData>> {
        if (messageIds.isEmpty()) {
            return Single.just(emptyMap())
        }

        taggedTimber.d("loading bookmarks for messages: $messageIds")

        // Sized for the request to avoid rehashing; it holds only the cache hits.
        val cachedBookmarks = HashMap<Int, BookmarkMessageSourceData>(messageIds.size)
        val missingMessageIds = mutableListOf<Int>()
        messageIds.forEach { messageId ->
            val cachedBookmark = bookmarksCache[messageId]
            if (cachedBookmark != null) {
                cachedBookmarks[messageId] = cachedBookmark
            } else {
                missingMessageIds.add(messageId)
            }
        }

        taggedTimber.d("loading bookmarks missing in cache: $missingMessageIds")

        if (missingMessageIds.isEmpty()) {
            return Single.just(cachedBookmarks)
        }

        // The query uses the current chatId; entries that map to null are logged and left out
        // rather than failing the whole load.
        return bookmarksInteractor
            .getBookmarksByMessageIds(chatId, missingMessageIds)
            .map { rawBookmarks ->
                val loadedBookmarks = HashMap<Int, BookmarkMessageSourceData>(rawBookmarks.size)
                val skipped = mutableListOf<Int>()

                rawBookmarks.forEach { rawBookmark ->
                    val bookmark = rawBookmark.mapToTelegramReadyData()
                    if (bookmark != null) {
                        loadedBookmarks[rawBookmark.messageId] = bookmark
                    } else {
                        skipped.add(rawBookmark.messageId)
                    }
                }

                if (skipped.isNotEmpty()) {
                    taggedTimber.d("skipped bookmarks with invalid source data: $skipped")
                }

                loadedBookmarks
            }
            .doOnSuccess { loadedBookmarks ->
                loadedBookmarks.values.forEach { addToCache(it) }
                taggedTimber.d("loaded ${loadedBookmarks.size} bookmarks from DB, ${cachedBookmarks.size} from cache")
            }
            .map { loadedBookmarks ->
                taggedTimber.d("loaded bookmarks: ${cachedBookmarks.values + loadedBookmarks.values}")
                // The key sets are disjoint because loaded ids come from missingMessageIds, so
                // neither map overrides the other.
                cachedBookmarks + loadedBookmarks
            }
            .onErrorReturnItem(cachedBookmarks)
    }

    @JvmStatic
    fun checkDialogHasBookmarks(dialogId: Long, onLoadedAction: Callback1<Boolean>) {
        // The dialog id is converted to a bot API id because bookmarks store peers in that form; a
        // zero result means the conversion failed.
        val peerId = DialogObject.getDialogBotApiId(dialogId)
        taggedTimber.d("converted dialogId from $dialogId to $peerId")

        if (peerId.isZero) {
            taggedTimber.d("failed to check bookmarks because peerId is zero")
            onLoadedAction.invoke(false)
            return
        }

        // Any earlier check is disposed, so only the latest request's callback can fire.
        cancelDialogBookmarksCheck()
        dialogBookmarksCheckDisposable = bookmarksInteractor
            .getBookmarksForPeer(chatId, peerId)
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle(
                BookmarksHelperCheckDialogLoaded(onLoadedAction, dialogId),
                BookmarksHelperCheckDialogError(null, onLoadedAction, dialogId),
            )
    }

    @JvmStatic
    val isReady: Boolean
        get() = chatId != -1L && !getTopics().isNullOrEmpty()

    @JvmStatic
    fun getRuntimeCacheBookmarkedMessageIds(dialogId: Long): Set<Int> {
        // Returns a copy, so the caller does not see later changes and cannot change the cache.
        return bookmarkedMessageIdsByDialog[dialogId]?.toSet() ?: emptySet()
    }

    @JvmStatic
    fun cancelDialogBookmarksCheck() {
        dialogBookmarksCheckDisposable?.dispose()
        dialogBookmarksCheckDisposable = null
    }

    internal fun addToCache(bookmark: BookmarkMessageSourceData) {
        bookmarksCache[bookmark.messageId] = bookmark
        val dialogId = DialogObject.getPeerDialogId(bookmark.originalPeerId)
        // getOrPut on a ConcurrentHashMap creates the set at most once per dialog when callers
        // race.
        val messageIds = bookmarkedMessageIdsByDialog.getOrPut(dialogId) { ConcurrentHashMap.newKeySet() }
        messageIds.add(bookmark.messageId)
    }

    internal fun removeFromCache(messageId: Int) {
        // Unknown ids are ignored; the cached entry is needed to find which dialog's set to
        // update, and an emptied set stays in the map.
        val bookmark = bookmarksCache.remove(messageId) ?: return
        val dialogId = DialogObject.getPeerDialogId(bookmark.originalPeerId)
        bookmarkedMessageIdsByDialog[dialogId]?.remove(messageId)
    }

    @JvmStatic
    fun onMessageSavingBookmarksStarted(
        localId: Int,
        messageObject: MessageObject,
    ) {
        // For a message forwarded from Saved Messages, the ids come from fwd_from;
        // saved_from_msg_id is used unless it is 0, otherwise the message's own id.
        val messageOwner = messageObject.messageOwner ?: return
        val originalMessageId = messageOwner.fwd_from?.saved_from_msg_id?.takeIf { it != 0 } ?: messageOwner.id
        // The peer and sender likewise prefer the saved_from fields and fall back to peer_id and
        // from_id, all as bot API ids.
        val bookmark = BookmarkMessage(
            chatId,
            localId,
            originalMessageId,
            messageOwner.fwd_from?.saved_from_peer?.let { DialogObject.getPeerBotApiId(it) }
                ?: DialogObject.getPeerBotApiId(messageOwner.peer_id),
            messageOwner.fwd_from?.saved_from_id?.let { DialogObject.getPeerBotApiId(it) }
                ?: DialogObject.getPeerBotApiId(messageOwner.from_id),
        )

        // Stored under the local send id, which handleMessageReceivedByServer later matches
        // against the request tag.
        pendingBookmarks[localId] = bookmark
        bookmark.mapToTelegramReadyData()?.let { dto -> bookmarksCache[localId] = dto }

        // The observer is attached on the first pending bookmark only; later calls just add
        // entries.
        if (!isTrackingEnabled) {
            notificationCenter.addObserver(this, NotificationCenter.messageReceivedByServer)
            isTrackingEnabled = true
            taggedTimber.d("enabled bookmark tracking observer")
        }
    }

    private fun clearCache(notificationCenter: NotificationCenter) {
        // dialogsNeedReload is also removed, since chat creation may have attached it for
        // archiving. messageReceivedByServer is removed from this center too, since pending
        // bookmarks may have attached it here.
        notificationCenter.removeObservers(
            this,
            notificationCenterEvents + NotificationCenter.dialogsNeedReload + NotificationCenter.messageReceivedByServer,
        )
        // The caches and the per-dialog index are emptied together so that they stay consistent.
        bookmarksCache.clear()
        bookmarkedMessageIdsByDialog.clear()
        clearPendingBookmarks("cache clearing")
        cancelDialogBookmarksCheck()
        lastSyncedBookmarksState = null
        initializationDisposable?.dispose()
        initializationDisposable = null
        // clear disposes every tracked subscription, including the sync wait, but leaves the
        // container usable for the next account.
        subscriptions.clear()
        syncCompletionCallback = null
        deletedBookmarksChatId = null
        pendingArchiveChatId = null

        taggedTimber.d("cache cleared")
    }

    @JvmStatic
    fun deleteBookmark(messageIds: List<Int>) {
        // An empty list returns at once and sends no query.
        if (messageIds.isEmpty()) return

        bookmarksInteractor
            .deleteBookmarks(chatId, messageIds)
            .subscribeWithErrorHandle(BookmarksHelperDeleteBookmarkAction(messageIds)::run)
            .autoDispose(subscriptions)
    }

    private fun handleMessageReceivedByServer(args: Array<out Any?>, account: Int) {
        // The notification args are read by position: index 0 is the send request tag, 1 the new
        // server id and 3 the dialog id; any missing or mistyped arg stops handling.
        val messageId = args.getOrNull(1) as? Int ?: return
        val dialogId = args.getOrNull(3) as? Long ?: return

        // The bookmarks chat is a channel, so its dialog id is the negated chat id, for example
        // -100 for chatId 100.
        if (dialogId != -chatId) return

        val sendRequestTag = args.getOrNull(0) as? Int ?: return
        val originalBookmark = pendingBookmarks[sendRequestTag] ?: return

        taggedTimber.d("bookmark message received by server: oldId=$sendRequestTag, newId=$messageId")

        // The saved copy carries the server id; the pending entry is removed only after the save
        // is started.
        saveBookmarkToDatabase(originalBookmark.copy(messageId = messageId), sendRequestTag)
        pendingBookmarks.remove(sendRequestTag)

        // The observer is detached from the center of the account that sent the notification, once
        // no bookmark is pending.
        if (pendingBookmarks.isEmpty() && isTrackingEnabled) {
            notificationCenter(account).removeObserver(this, NotificationCenter.messageReceivedByServer)
            isTrackingEnabled = false
            taggedTimber.d("disabled bookmark tracking observer")
        }
    }

    private fun saveBookmarkToDatabase(bookmark: BookmarkMessage, localId: Int) {
        bookmarksInteractor
            .addBookmark(bookmark)
            .subscribeWithErrorHandle(BookmarksHelperSaveBookmarkAction(bookmark, localId)::run, BookmarksHelperSaveBookmarkError(null, bookmark))
            .autoDispose(subscriptions)
    }

    private fun handleDialogDeleted(args: Array<out Any?>) {
        val dialogId = args.getOrNull(0) as? Long
        // Only a deletion of the bookmarks chat itself matters here; archiving is also abandoned
        // by detaching dialogsNeedReload.
        if (dialogId != null && -dialogId == chatId) {
            taggedTimber.d("Bookmarks chat deleted: $chatId")
            notificationCenter.removeObserver(this, NotificationCenter.dialogsNeedReload)

            if (ForkPremiumHelper.isPremium()) {
                // preserve deleted chatId for further use
                deletedBookmarksChatId = chatId

                taggedTimber.d("Clearing chat sync state on server")
                // Peer -1 with no messages tells sync that the chat is gone.
                applySyncState(peerId = -1L, bookmarkedMessages = emptyList())
            }

            bookmarksCache.clear()
            bookmarkedMessageIdsByDialog.clear()
            // The setter persists -1, so openBookmarks will start the creation flow the next time.
            chatId = -1L
        }
    }

    private fun initializeBookmarksChat() {
        // Without a chat there is nothing to preload or sync; creation happens only from
        // openBookmarks or startChatCreationFlow.
        if (chatId == -1L) {
            taggedTimber.d("No chat found, skip init")
            return
        }

        taggedTimber.d("Chat already exists: $chatId, preloading topics")
        // Topics are preloaded so that isReady and getTopics can return data sooner.
        messagesController.topicsController.preloadTopics(chatId)

        if (ForkPremiumHelper.isPremium()) {
            taggedTimber.d("Premium user with existing chat, loading remote state before local sync")
            waitForSyncWithTimeout()
        }
    }

    /**
     * Loads the remote sync state, giving up after 30 seconds.
     */
    private fun waitForSyncWithTimeout() {
        // Disposes any earlier wait. The Single installs syncCompletionCallback and asks
        // forkController for the state, then onSyncStateLoaded completes it; a timeout goes to the
        // error handler.
        initializationDisposable?.dispose()
        val disposable = Single
            .create<Boolean> { emitter ->
                syncCompletionCallback = { success ->
                    if (!emitter.isDisposed) {
                        emitter.onSuccess(success)
                    }
                }

                forkController().loadSyncState()
            }
            .timeout(30, TimeUnit.SECONDS)
            .subscribeOn(schedulersProvider.io())
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle({ success ->
                if (!success) {
                    taggedTimber.d("User became premium with chat: $chatId, sync failed")
                } else {
                    taggedTimber.d("User became premium with chat: $chatId, sync success")
                }
            })
        // Also tracked in subscriptions, so clearCache disposes it even while the reference is
        // being replaced.
        subscriptions.add(disposable)
        initializationDisposable = disposable
    }

    private fun handlePremiumActivated() {
        taggedTimber.d("User became premium with chat: $chatId, wait for sync")
        waitForSyncWithTimeout()
    }

    @JvmOverloads
    @JvmStatic
    fun openBookmarks(
        context: Context,
        source: AnalyticsEvent.Bookmarks.Opened.Source? = null,
        topic: TLRPC.TL_forumTopic? = null,
    ) {
        source?.let { AnalyticsManager.trackEvent(AnalyticsEvent.Bookmarks.Opened(it)) }

        // Without a chat, the creation sheet runs first and opens the chat without a topic when it
        // finishes.
        if (chatId == -1L) {
            startChatCreationFlow(context) { openBookmarksTopic() }
        } else {
            openBookmarksTopic(topic)
        }
    }

    @JvmStatic
    fun startChatCreationFlow(context: Context, onCreatedAction: Callback) {
        LaunchActivity.getLastFragment()?.showDialog(
            BookmarksIntroBottomSheet.newInstance(context, true, onCreatedAction),
        )
    }

    @JvmStatic
    fun openBookmarksTopic(topicId: Long?) {
        // The id is looked up among topics already loaded; an unknown id or a null id opens the
        // whole chat instead.
        openBookmarksTopic(topic = topicId?.let { getTopics()?.firstOrNull { t -> t.id.toLong() == it } })
    }

    @JvmStatic
    @JvmOverloads
    fun openBookmarksTopic(topic: TLRPC.TL_forumTopic? = null) {
        // A known topic opens directly; otherwise ChatActivity is given the chat id in its bundle.
        if (topic != null) {
            ForumUtilities.openTopic(LaunchActivity.getLastFragment(), chatId, topic, 0)
            return
        }
        LaunchActivity
            .getLastFragment()
            .presentFragment(ChatActivity(Bundle().apply { putLong("chat_id", chatId) }))
    }

    @JvmStatic
    fun getTopics(): List<TLRPC.TL_forumTopic>? {
        // Returns what is already loaded. When that is empty, it starts an async load and still
        // returns the empty result, so callers must retry or observe topicsDidLoaded.
        val topics = messagesController.topicsController.getTopics(chatId)
        if (!topics.isNullOrEmpty()) return topics

        messagesController.topicsController.loadTopics(chatId)

        return topics
    }

    fun toggleMessageBookmarkButtonEnabled() {
        // The analytics event records the new value before it is stored.
        val newValue = !isMessageButtonEnabled
        AnalyticsManager.trackEvent(AnalyticsEvent.Bookmarks.MessageSaveButtonOptionModified(newValue))
        isMessageButtonEnabled = newValue
    }

    fun createBookmarksChat(archiveOnFirstCreation: Boolean): Single<Long> {
        return Single
            .create<Long> { emitter ->
                taggedTimber.d("Chat creation started")

                // createChat returns a request id used for cancelling; its callback reports -1 on
                // failure, which becomes an error.
                val connectionReqId = messagesController.createChat(
                    resourceManager.getString(R.string.bookmarks_title),
                    ArrayList<Long>(),
                    null,
                    5,
                    false,
                    null,
                    null,
                    0,
                    LaunchActivity.getLastFragment(),
                ) { createdChatId ->
                    if (emitter.isDisposed) return@createChat

                    if (createdChatId == -1L) {
                        emitter.onError(IllegalStateException("Failed to create bookmarks chat"))
                        return@createChat
                    }
                    // chatId is set, and so persisted, before forum mode is enabled, so getTopics
                    // and the topic wait below read the new chat.
                    chatId = createdChatId
                    taggedTimber.d("Chat created chatId: $createdChatId")

                    // Forum mode must be on before topics exist; every callback step first checks
                    // whether the Single was disposed.
                    messagesController.toggleChannelForum(createdChatId, true, true) {
                        if (emitter.isDisposed) return@toggleChannelForum

                        // The preference key includes the negated id, which is the chat's dialog
                        // id.
                        messagesController.mainSettings.putBoolean("topicssidetabs${-createdChatId}", true)

                        if (archiveOnFirstCreation) {
                            taggedTimber.d("Chat creation | attempting to archive")
                            // The chat is marked for archiving and dialogsNeedReload is attached,
                            // so the archive retries until filters and the dialog are loaded.
                            pendingArchiveChatId = createdChatId
                            notificationCenter.addObserver(this, NotificationCenter.dialogsNeedReload)
                            checkAndArchiveBookmarksChat()
                        }
                        if (ForkPremiumHelper.isPremium()) {
                            taggedTimber.d("Chat creation, syncing state to server")
                            syncCurrentState()
                        }

                        // The Single succeeds only once topics are available, or fails through
                        // loadBookmarksChatTopics.
                        loadBookmarksChatTopics(createdChatId, emitter)
                    }
                }

                // Disposing cancels only the createChat request; steps already running are stopped
                // by their isDisposed checks.
                emitter.setCancellable { connectionsManager.cancelRequest(connectionReqId, true) }
            }
            .subscribeOn(schedulersProvider.ui())
    }

    /**
     * Waits for the chat topics to load; after 5 seconds, completes if topics are present by then.
     */
    private fun loadBookmarksChatTopics(chatId: Long, emitter: SingleEmitter<Long>) {
        // getTopics reads the chatId property, which createBookmarksChat has already set to this
        // id.
        val cachedTopics = getTopics()
        if (!cachedTopics.isNullOrEmpty()) {
            taggedTimber.d("Topics already loaded for chatId: $chatId, count: ${cachedTopics.size}")
            if (!emitter.isDisposed) {
                emitter.onSuccess(chatId)
            }
            return
        }

        taggedTimber.d("Waiting for topics to load for chatId: $chatId")

        val observer = object : NotificationCenter.NotificationCenterDelegate {
            override fun didReceivedNotification(
                id: Int,
                account: Int,
                vararg args: Any?,
            ) {
                when (id) {
                    NotificationCenter.topicsDidLoaded -> {
                        // Ignores notifications for other chats and loads that are still empty,
                        // and detaches on the first non-empty result.
                        val loadedChatId = args.getOrNull(0) as? Long ?: return
                        if (loadedChatId != chatId) return

                        val topics = getTopics()
                        if (topics.isNullOrEmpty()) return

                        notificationCenter.removeObserver(this, NotificationCenter.topicsDidLoaded)

                        taggedTimber.d("Topics loaded for chatId: $chatId, count: ${topics.size}")

                        // After the first onSuccess the emitter reports disposed, so the later
                        // timeout check cannot signal again.
                        if (!emitter.isDisposed) {
                            emitter.onSuccess(chatId)
                        }
                    }
                }
            }
        }

        // The observer is attached before the load is requested, so a fast notification is not
        // missed.
        notificationCenter.addObserver(observer, NotificationCenter.topicsDidLoaded)
        messagesController.topicsController.loadTopics(chatId)

        // A single check after 5 seconds. The observer is removed here in any case, and the
        // Single fails if topics are still empty.
        5000L.runOnUI {
            notificationCenter.removeObserver(observer, NotificationCenter.topicsDidLoaded)
            val topics = getTopics()
            if (!topics.isNullOrEmpty()) {
                taggedTimber.d("Topics loaded by timeout for chatId: $chatId, count: ${topics.size}")

                if (!emitter.isDisposed) {
                    emitter.onSuccess(chatId)
                }
            } else if (!emitter.isDisposed) {
                emitter.onError(IllegalStateException("Topics not loaded for bookmarks chat"))
            }
        }
    }

    private fun checkAndArchiveBookmarksChat() {
        // Runs only while an archive is pending, whether called from chat creation or from
        // dialogsNeedReload.
        val chatId = pendingArchiveChatId ?: return

        // Without filters, return now; the attached dialogsNeedReload observer calls this again
        // later.
        if (!messagesController.dialogFiltersLoaded) {
            taggedTimber.d("Dialog filters not loaded yet, waiting for dialogsNeedReload")
            return
        }

        runOnUI {
            // Checked again on the UI thread, because the pending id or the filter state may have
            // changed after posting.
            if (pendingArchiveChatId != chatId || !messagesController.dialogFiltersLoaded) return@runOnUI

            // If the dialog is not loaded yet, the archive stays pending and the observer stays
            // attached for the next reload.
            if (messagesController.hasDialog(-chatId)) {
                notificationCenter.removeObserver(this, NotificationCenter.dialogsNeedReload)

                pendingArchiveChatId = null
                messagesController.moveDialogToFolder(-chatId, DialogsFolder.ARCHIVE)
                taggedTimber.d( "Moved bookmarks chat to archive: $chatId")
            }
        }
    }

    private fun clearPendingBookmarks(reason: String) {
        // The early return keeps the observer untouched when nothing is pending.
        if (pendingBookmarks.isEmpty()) return

        taggedTimber.d("clearing ${pendingBookmarks.size} pending bookmarks due to $reason")
        pendingBookmarks.clear()

        if (isTrackingEnabled) {
            // Detached from the current account's center; pending bookmarks attach this observer
            // there.
            notificationCenter.removeObserver(this, NotificationCenter.messageReceivedByServer)
            isTrackingEnabled = false
            taggedTimber.d("disabled bookmark tracking observer due to $reason")
        }
    }

    private fun createConnectionNotificationsDelegate(): NotificationCenter.NotificationCenterDelegate {
        // Reacts only to connection-state changes and removes itself from the global center once
        // the connection is up.
        return NotificationCenter.NotificationCenterDelegate { id, _, _ ->
            if (id == NotificationCenter.didUpdateConnectionState) {
                if (connectionsManager.isConnected) {
                    telegramControllersGateway.getGlobalNotificationCenter().removeObserver(
                        connectionDelegate,
                        NotificationCenter.didUpdateConnectionState,
                    )
                }
            }
        }
    }
}
