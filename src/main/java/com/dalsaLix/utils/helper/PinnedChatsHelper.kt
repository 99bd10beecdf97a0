/*
 * Keeps the list of pinned chats shown among the dialogs, seeded from the preference cache and
 * refreshed from the server through the interactor, and answers lookups by signed dialog id for
 * the dialog list. A fetch pushes its result into a BehaviorSubject, preloads the users or chats
 * not yet known to the messages controller, and posts dialogsNeedReload so the list redraws.
 * Dismissed chat ids are kept in memory and in preferences, and they filter every read through
 * visibleChats. Lifecycle and auth callbacks start fetches, and a fetch started while another is
 * running replaces it. Clicks go through the ad click executor or fall back to opening the chat by
 * username.
 */
package com.dalsaLix.utils.helper

import com.dalsaLix.gateway.TelegramControllersGateway
import com.dalsaLix.manager.MessagesControllerNavigationSource
import com.dalsaLix.manager.TelegramApi
import com.dalsaLix.manager.ads.own.OwnAdClickActionExecutor
import com.dalsaLix.storage.data.locale.prefs.model.pinnedchats.PinnedChatPrefEntity
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.mapper.pinnedchats.mapToDomain
import com.dalsaLix.storage.data.network.model.error.ErrorModel
import com.dalsaLix.storage.data.utils.extentions.autoDispose
import com.dalsaLix.storage.data.utils.extentions.unsafeLazy
import com.dalsaLix.storage.domain.interactor.pinnedchats.PinnedChatsInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.model.pinnedchats.PinnedChat
import com.dalsaLix.storage.domain.storage.PinnedChatsPreferenceHelper
import com.dalsaLix.storage.domain.utils.extensions.retryAdvanced
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.debug.SentryHelper
import com.dalsaLix.utils.extentions.common.isNetworkIssue
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.ChatObject
import org.telegram.messenger.LocaleController
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.R
import org.telegram.messenger.UserConfig
import org.telegram.messenger.UserObject
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.Components.BulletinFactory

object PinnedChatsHelper : KoinComponent {

    private val pinnedChatsInteractor: PinnedChatsInteractor by inject()
    private val pinnedChatsPreferenceHelper: PinnedChatsPreferenceHelper by inject()
    private val telegramApi: TelegramApi by inject()
    private val telegramControllersGateway: TelegramControllersGateway by inject()
    private val schedulersProvider: SchedulersProvider by inject()

    private val ownAdClickActionExecutor: OwnAdClickActionExecutor by unsafeLazy { OwnAdClickActionExecutor() }

    private val taggedTimber = TaggedTimber("Pinned Chats")

    /**
     * Holds the fetch and preload subscriptions; onDestroy clears it, which disposes them all but
     * leaves the container usable for the next onCreate.
     */
    private val subscriptions: CompositeDisposable = CompositeDisposable()

    // Disposed while no fetch is in flight.
    private var fetchDisposable: Disposable = Disposables.disposed()

    /** A failed fetch triggers exactly one retry - e.g. when an auth success landed mid-fetch. */
    private var isRefetchOnFailure: Boolean = false

    /**
     * Built on first access from the preference cache, so lookups made before any fetch completes
     * already see the last stored list.
     */
    private val chatsSubject: BehaviorSubject<List<PinnedChat>> by unsafeLazy {
        val initial = pinnedChatsPreferenceHelper.cachedChats.map(PinnedChatPrefEntity::mapToDomain)
        BehaviorSubject.createDefault(initial)
    }

    /**
     * Holds chatId values, not signed dialog ids, so dismiss and visibleChats must both compare by
     * chatId.
     */
    private val dismissedChatIds: MutableSet<Long> by unsafeLazy {
        pinnedChatsPreferenceHelper.dismissedChatIds.toMutableSet()
    }

    /**
     * A concurrent set because the deletion flags may be set and read outside the UI thread; they
     * are kept only in memory.
     */
    private val deletionRunningIds: MutableSet<Long> = ConcurrentHashMap.newKeySet()
    /**
     * Keys pair the selected account with the signed dialog id, so the same chat can be preloaded
     * once per account at a time.
     */
    private val preloadingChats: MutableSet<Pair<Int, Long>> = mutableSetOf()

    /**
     * Exposes the ids of chats that are not dismissed, with duplicates removed so each dialog
     * appears once.
     */
    @JvmStatic
    val visiblePinnedDialogIds: LongArray
        get() = visibleChats().map(PinnedChat::getSignedDialogId).distinct().toLongArray()

    @JvmStatic
    fun isPinned(dialogId: Long): Boolean {
        // Goes through the username fallback in findBySignedDialogId, so a dialog whose id differs
        // but whose public username matches a pinned chat also counts as pinned.
        return findBySignedDialogId(dialogId) != null
    }

    @JvmStatic
    fun getTitleOverride(dialogId: Long): String? {
        return findBySignedDialogId(dialogId)?.titleOverride
    }

    @JvmStatic
    fun getDescriptionOverride(dialogId: Long): String? {
        return findBySignedDialogId(dialogId)?.descriptionOverride
    }

    @JvmStatic
    fun getUsername(dialogId: Long): String? {
        return findBySignedDialogId(dialogId)?.username
    }

    @JvmStatic
    fun isDeletionRunning(dialogId: Long): Boolean {
        // Matches the raw dialogId passed to setDeletionRunning, with no username fallback.
        return deletionRunningIds.contains(dialogId)
    }

    @JvmStatic
    fun setDeletionRunning(dialogId: Long, running: Boolean) {
        if (running) {
            deletionRunningIds.add(dialogId)
        } else {
            deletionRunningIds.remove(dialogId)
        }
    }

    @JvmStatic
    fun onCreate() {
        logD("onCreate")
        fetch()
    }

    @JvmStatic
    fun onDestroy() {
        logD("onDestroy")
        subscriptions.clear()
    }

    @JvmStatic
    fun onUserChanged(currentAccount: Int) {
        logD("onUserChanged | currentAccount: $currentAccount")
        // Re-seeds the subject from the cache first, so the dialog list shows stored data until
        // the new fetch returns.
        chatsSubject.onNext(pinnedChatsPreferenceHelper.cachedChats.map(PinnedChatPrefEntity::mapToDomain))
        dismissedChatIds.clear()
        dismissedChatIds.addAll(pinnedChatsPreferenceHelper.dismissedChatIds)
        postDialogsReload()
        fetch()
    }

    /**
     * Fetches the pinned chats after an auth success.
     * If a fetch is already in flight, it is left running and retried once should it fail.
     */
    @JvmStatic
    fun onAuthSuccess() {
        logD("onAuthSuccess | fetch in flight: ${!fetchDisposable.isDisposed}")
        // fetchDisposable stays undisposed only while a fetch is running, so this tells whether to
        // start one now or flag the running one for a retry.
        if (fetchDisposable.isDisposed) {
            fetch()
        } else {
            isRefetchOnFailure = true
        }
    }

    /**
     * Debug helper - clears the local pinned chats state and the preference cache, then
     * re-fetches from the server.
     */
    @JvmStatic
    fun reset() {
        logD("reset (debug)")
        dismissedChatIds.clear()
        deletionRunningIds.clear()
        pinnedChatsPreferenceHelper.cachedChats = emptyList()
        pinnedChatsPreferenceHelper.dismissedChatIds = emptySet()
        pinnedChatsPreferenceHelper.lastFetchTime = 0L
        chatsSubject.onNext(emptyList())
        postDialogsReload()
        fetch()
    }

    @JvmStatic
    fun dismiss(dialogId: Long) {
        val chat = findBySignedDialogId(dialogId)
        // Falls back to the absolute dialog id when no pinned chat matches, e.g. dialogId -42
        // gives chatId 42.
        val chatId = chat?.chatId ?: abs(dialogId)
        logD("dismiss | dialogId: $dialogId, chatId: $chatId")
        dismissedChatIds.add(chatId)
        // Writes the whole set back so the dismissal survives a restart.
        pinnedChatsPreferenceHelper.dismissedChatIds = dismissedChatIds
        AnalyticsManager.trackEvent(AnalyticsEvent.PinnedChatUnpinned(chatId))
        postDialogsReload()
    }

    @JvmStatic
    fun performClick(dialogId: Long, fragment: BaseFragment) {
        val chat = findBySignedDialogId(dialogId) ?: return

        val action = chat.clickActionType

        val resolvedUrl = when {
            chat.isChannel && chat.username.isNotBlank() -> "https://t.me/${chat.username}"
            else -> chat.url
        }

        // Without a click action or a usable URL, the chat is opened by its username instead.
        if (action == null || resolvedUrl == null || resolvedUrl.isBlank()) {
            openByUsername(chat.username, fragment)
            return
        }

        ownAdClickActionExecutor.execute(
            resolvedUrl,
            action,
            MessagesControllerNavigationSource.fromFragment(fragment),
            { e ->
                logE("perform click error | username: ${chat.username}", e)
                showClickError(e, fragment)
            },
        )
    }

    private fun fetch() {
        logD("fetch")
        // Disposing the previous subscription keeps at most one fetch running; the retry flag is
        // reset so each fetch gets its own single retry.
        fetchDisposable.dispose()
        isRefetchOnFailure = false

        val disposable = pinnedChatsInteractor.getPinnedChats()
            .observeOn(schedulersProvider.ui())
            .subscribe(
                { result ->
                    when (result) {
                        is Result.Success -> {
                            chatsSubject.onNext(result.data)
                            preloadAll()
                            postDialogsReload()
                        }
                        is Result.Error -> {
                            logE("fetch error: ${result.error.errorMessage}")
                            // The retry calls fetch again, which clears the flag, so a second
                            // failure is reported rather than retried again.
                            if (isRefetchOnFailure) {
                                fetch()
                            } else {
                                reportFetchFailure(result.error)
                            }
                        }
                        // Loading states carry no data and leave the current list untouched.
                        Result.Loading -> Unit
                    }
                },
                { timberErr(it) }
            )
        // Stored after subscribe, so onAuthSuccess sees this fetch as running until it ends or is
        // replaced.
        fetchDisposable = disposable
        disposable.autoDispose(subscriptions)
    }

    /**
     * Reports a fetch failure to Sentry when a session exists, no auth is in progress
     * and the error is not a network issue.
     */
    private fun reportFetchFailure(model: ErrorModel) {
        // Skips the report while auth is running, when there is no authorized session, or when the
        // error is a network issue, since in those cases an empty list is expected.
        if (AuthHelper.isAuthProcessing() || !AuthGateHelper.isAuthorized() || model.isNetworkIssue()) {
            return
        }

        SentryHelper.captureIssue(
            "pinned_chats_fetch_failed",
            "Pinned chats did not load although a session exists",
            mapOf(
                "error_status" to model.status.toString(),
            ),
            model.originThrowable,
        )
    }

    private fun preloadAll() {
        for (chat in visibleChats()) {
            val preloadKey = UserConfig.selectedAccount to chat.getSignedDialogId()
            // Skips chats the controller already holds; add returns false when the same key is
            // already being preloaded, so each chat gets at most one preload request at a time.
            if (isChatAlreadyLoaded(chat) || !preloadingChats.add(preloadKey)) {
                continue
            }

            // Channels are resolved as chats and everything else as users, both by username; only
            // completion matters, so the result is mapped to Unit.
            val request = if (chat.isChannel) {
                telegramApi.getChatInfoByUsername(chat.username).map { _ -> Unit }
            } else {
                telegramApi.getUserInfoByUsername(chat.username).map { _ -> Unit }
            }

            request
                .retryAdvanced(
                    2,
                    5L,
                    TimeUnit.SECONDS,
                    schedulersProvider.computation(),
                )
                .observeOn(schedulersProvider.ui())
                .doFinally { preloadingChats.remove(preloadKey) }
                .subscribe(
                    { },
                    {
                        timberErr(it)
                        logE("preload error | username: ${chat.username}")
                    },
                )
                .autoDispose(subscriptions)
        }
    }

    private fun visibleChats(): List<PinnedChat> {
        val chats = chatsSubject.value.orEmpty()
        // Returns an empty list when the subject holds no value.
        return chats.filter { it.chatId !in dismissedChatIds }
    }

    private fun findBySignedDialogId(dialogId: Long): PinnedChat? {
        val chats = visibleChats()
        // Returns early on an empty list so resolvePublicUsername never touches the messages
        // controller when nothing could match.
        if (chats.isEmpty()) return null

        chats.firstOrNull { chat -> chat.getSignedDialogId() == dialogId }?.let { return it }

        // Falls back to matching the dialog's public username.
        val username = resolvePublicUsername(dialogId)?.takeIf { it.isNotBlank() } ?: return null
        // The comparison ignores case, e.g. "News" matches a stored "news".
        return chats.firstOrNull { it.username.equals(username, ignoreCase = true) }
    }

    private fun resolvePublicUsername(dialogId: Long): String? {
        val messagesController = telegramControllersGateway.getMessagesController()
        // A negative dialog id marks a chat, so it is negated for the lookup, e.g. -42 looks up
        // chat 42; zero or positive ids are looked up as users.
        return if (dialogId < 0) {
            ChatObject.getPublicUsername(messagesController.getChat(-dialogId))
        } else {
            UserObject.getPublicUsername(messagesController.getUser(dialogId))
        }
    }

    private fun isChatAlreadyLoaded(chat: PinnedChat): Boolean {
        val messagesController = telegramControllersGateway.getMessagesController()
        return if (chat.isChannel) {
            // Uses chatId as it is, without negation, because getChat and getUser take unsigned
            // ids.
            messagesController.getChat(chat.chatId) != null
        } else {
            messagesController.getUser(chat.chatId) != null
        }
    }

    private fun openByUsername(username: String?, fragment: BaseFragment) {
        telegramControllersGateway.getMessagesController().openByUserName(username, fragment, 0)
    }

    private fun showClickError(throwable: Throwable?, fragment: BaseFragment) {
        val message = when {
            // Only an expired invite gets its own message; every other failure, or a null
            // throwable, shows the generic error.
            throwable?.message?.contains("INVITE_HASH_EXPIRED") == true ->
                LocaleController.getString(R.string.InviteExpired)
            else ->
                LocaleController.getString(R.string.ErrorOccurred)
        }
        BulletinFactory.of(fragment)
            .createSimpleBulletin(R.raw.linkbroken, message)
            .show()
    }

    private fun postDialogsReload() {
        // Asks the dialog list to reload so that pins, dismissals and fetched data show without
        // waiting for another event.
        telegramControllersGateway.getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload)
    }

    private fun logD(message: String) {
        // Both log helpers do nothing unless logging is enabled and prefix every line with the
        // "Pinned Chats" tag.
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} $message")
        }
    }

    private fun logE(message: String, throwable: Throwable? = null) {
        if (StorageGateway.isLogsEnabled) {
            val text = "${taggedTimber.tagPrefix} $message"
            if (throwable != null) {
                taggedTimber.timber.e(throwable, text)
            } else {
                taggedTimber.timber.e(text)
            }
        }
    }
}
