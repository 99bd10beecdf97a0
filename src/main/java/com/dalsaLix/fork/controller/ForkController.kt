/*
 * Keeps per-account feature settings in step with a remote sync store. It also owns one lazily
 * created manager per feature and sends reload, reset and sync-state calls to each of them.
 * loadSyncState fetches the remote state and hands each section to its manager through
 * setSyncState. Managers write any data that must go back into a fresh SyncState, which
 * applySyncState puts on a serial upload queue. The isGetSyncStateRequestLocked flag is shared by
 * the upload queue, clearing and loading: while it is set, fetched state is not applied. The
 * volatile userId picks which account's remote state each request touches.
 */
package com.dalsaLix.fork.controller

import com.dalsaLix.fork.extensions.messagesController
import com.dalsaLix.fork.extensions.runOnUI
import com.dalsaLix.fork.extensions.userConfig
import com.dalsaLix.fork.manager.AlbumsManager
import com.dalsaLix.fork.manager.AllDialogsTabManager
import com.dalsaLix.fork.manager.ChatAttachAlertManager
import com.dalsaLix.fork.manager.ContextMenuManager
import com.dalsaLix.fork.manager.DialogsSortingManager
import com.dalsaLix.fork.manager.DrawerManager
import com.dalsaLix.fork.manager.FiltersManager
import com.dalsaLix.fork.manager.GroupMemberActionsManager
import com.dalsaLix.fork.manager.HiddenDialogsManager
import com.dalsaLix.fork.manager.MainTabsManager
import com.dalsaLix.fork.manager.MultiPanelManager
import com.dalsaLix.fork.manager.MusicManager
import com.dalsaLix.fork.manager.OtherManager
import com.dalsaLix.fork.manager.PasscodesManager
import com.dalsaLix.fork.manager.ProfileManager
import com.dalsaLix.fork.manager.QuickActionsManager
import com.dalsaLix.fork.manager.ReactionsManager
import com.dalsaLix.fork.manager.RecentDialogsManager
import com.dalsaLix.fork.manager.RecognitionManager
import com.dalsaLix.fork.manager.SettingsTabManager
import com.dalsaLix.fork.manager.StoriesManager
import com.dalsaLix.fork.manager.TelegramPremiumManager
import com.dalsaLix.fork.manager.TemplatesManager
import com.dalsaLix.fork.manager.TextFormattingManager
import com.dalsaLix.fork.manager.TopicsManager
import com.dalsaLix.fork.manager.TranslationsManager
import com.dalsaLix.fork.manager.UnreadDialogsNavigationManager
import com.dalsaLix.manager.notifications.PushNotificationsManager
import com.dalsaLix.storage.data.di.module.getScopedPreferenceHelper
import com.dalsaLix.storage.data.network.model.error.IErrorStatus
import com.dalsaLix.storage.data.network.model.error.firebase.ErrorStatus
import com.dalsaLix.storage.data.utils.extentions.autoDispose
import com.dalsaLix.storage.domain.interactor.sync.SyncInteractor
import com.dalsaLix.storage.domain.manager.auth.AuthManager
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.sync.SyncState
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.utils.helper.BookmarksHelper
import com.dalsaLix.utils.helper.ForkPremiumHelper
import com.dalsaLix.utils.helper.MessagesFiltrationHelper
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.UserConfig
import org.telegram.messenger.Utilities
import timber.log.Timber

/**
 * Each instance serves one account slot; every manager, userConfig lookup and messagesController
 * call it makes is bound to accountSlot.
 */
class ForkController(
    private val accountSlot: Int,
) : KoinComponent {
    /**
     * Koin resolves these on first access, not at construction.
     */
    private val authManager: AuthManager by inject()
    private val syncInteractor: SyncInteractor by inject()
    private val schedulersProvider: SchedulersProvider by inject()

    /**
     * Each manager is built on first access, so a feature nobody touches is never created, unless
     * reload, reset or setSyncState reaches it first.
     */
    val albumsManager by lazy { AlbumsManager(accountSlot) }
    val hiddenDialogsManager by lazy { HiddenDialogsManager(accountSlot) }
    val multiPanelManager by lazy { MultiPanelManager(accountSlot) }
    val profileManager by lazy { ProfileManager(accountSlot) }
    val storiesManager by lazy { StoriesManager(accountSlot) }
    val telegramPremiumManager by lazy { TelegramPremiumManager(accountSlot) }
    val filtersManager by lazy { FiltersManager(accountSlot) }
    val allDialogsTabManager by lazy { AllDialogsTabManager(accountSlot) }
    val dialogsSortingManager by lazy { DialogsSortingManager(accountSlot) }
    val musicManager by lazy { MusicManager(accountSlot) }
    val templatesManager by lazy { TemplatesManager(accountSlot) }
    val recentDialogsManager by lazy { RecentDialogsManager(accountSlot) }
    val translationsManager by lazy { TranslationsManager(accountSlot) }
    val topicsManager by lazy { TopicsManager(accountSlot) }
    val unreadDialogsNavigationManager by lazy { UnreadDialogsNavigationManager(accountSlot) }
    val textFormattingManager by lazy { TextFormattingManager(accountSlot) }
    val chatAttachAlertManager by lazy { ChatAttachAlertManager(accountSlot) }
    val contextMenuManager by lazy { ContextMenuManager(accountSlot) }
    val quickActionsManager by lazy { QuickActionsManager(accountSlot) }
    val drawerManager by lazy { DrawerManager(accountSlot) }
    val groupMemberActionsManager by lazy { GroupMemberActionsManager(accountSlot) }
    val reactionsManager by lazy { ReactionsManager(accountSlot) }
    val mainTabsManager by lazy { MainTabsManager(accountSlot) }
    val settingsTabManager by lazy { SettingsTabManager(accountSlot) }
    val otherManager by lazy { OtherManager(accountSlot) }
    val passcodesManager by lazy { PasscodesManager(accountSlot) }
    val recognitionManager by lazy { RecognitionManager(accountSlot) }

    /**
     * Upload requests wait here until the queue subscription takes them; a PublishSubject drops
     * anything emitted while no subscriber is attached.
     */
    private val applySyncStateRequestsQueue = PublishSubject.create<SyncState>()

    /**
     * When true, loadSyncState throws away a fetched state instead of applying it, so an upload or
     * clear in progress is not overwritten by remote data.
     */
    var isGetSyncStateRequestLocked = false
        private set
    /**
     * Turns false on a user change and true again only after every manager has reloaded.
     */
    var isSettingsLoaded = false
        private set

    private val userConfig = userConfig(accountSlot)

    /**
     * Read on io threads by the upload queue and written by onUserChanged on the caller's thread,
     * hence volatile.
     */
    @Volatile
    private var userId = userConfig.clientUserId
    /**
     * Starts out disposed, so the first startApplySyncStateQueue has nothing to cancel.
     */
    private var applySyncStateQueueDisposable: Disposable = Disposables.disposed()

    /**
     * Holds the clear, load and logout subscriptions; the upload queue is tracked separately and
     * is not stopped by onDestroy.
     */
    private val subscriptions = CompositeDisposable()

    init {
        // Subscribes the queue before any applySyncState call can emit into the subject.
        startApplySyncStateQueue()
    }

    /**
     * Cancels pending clear, load and logout work, switches to the new user id, then restarts the
     * queue, which drops any upload still running for the old user before managers reload.
     */
    fun onUserChanged() {
        onDestroy()
        userId = userConfig.clientUserId
        startApplySyncStateQueue()
        isSettingsLoaded = false
        runOnUI {
            albumsManager.reload()
            hiddenDialogsManager.reload()
            multiPanelManager.reload()
            profileManager.reload()
            storiesManager.reload()
            telegramPremiumManager.reload()
            filtersManager.reload()
            allDialogsTabManager.reload()
            dialogsSortingManager.reload()
            musicManager.reload()
            templatesManager.reload()
            recentDialogsManager.reload()
            translationsManager.reload()
            topicsManager.reload()
            unreadDialogsNavigationManager.reload()
            textFormattingManager.reload()
            chatAttachAlertManager.reload()
            contextMenuManager.reload()
            quickActionsManager.reload()
            drawerManager.reload()
            groupMemberActionsManager.reload()
            reactionsManager.reload()
            otherManager.reload()
            passcodesManager.reload()
            recognitionManager.reload()

            // The main tabs and settings tab managers reload after all other managers in the same
            // UI pass.
            mainTabsManager.reload()
            settingsTabManager.reload()
            // Posting to stageQueue from inside the UI block flips the flag only after every
            // reload above has run.
            Utilities.stageQueue.postRunnable { isSettingsLoaded = true }
        }
    }

    /**
     * Sets the lock first so a load that finishes during the reset cannot apply old remote data;
     * the clear at the end releases the lock once it completes.
     */
    fun resetSettings() {
        isGetSyncStateRequestLocked = true
        albumsManager.resetSettings()
        hiddenDialogsManager.resetSettings()
        multiPanelManager.resetSettings()
        profileManager.resetSettings()
        storiesManager.resetSettings()
        telegramPremiumManager.resetSettings()
        filtersManager.resetSettings()
        allDialogsTabManager.resetSettings()
        dialogsSortingManager.resetSettings()
        musicManager.resetSettings()
        templatesManager.resetSettings()
        recentDialogsManager.resetSettings()
        translationsManager.resetSettings()
        topicsManager.resetSettings()
        unreadDialogsNavigationManager.resetSettings()
        textFormattingManager.resetSettings()
        chatAttachAlertManager.resetSettings()
        contextMenuManager.resetSettings()
        quickActionsManager.resetSettings()
        drawerManager.resetSettings()
        groupMemberActionsManager.resetSettings()
        reactionsManager.resetSettings()
        otherManager.resetSettings()
        passcodesManager.resetSettings()
        recognitionManager.resetSettings()
        mainTabsManager.resetSettings()
        settingsTabManager.resetSettings()
        clearSyncState()
    }

    /**
     * Each manager gets its section of the fetched state and may fill its section of
     * remoteUpdateState with data to push back; message filters and bookmarks go to static helpers
     * instead of managers.
     */
    fun setSyncState(syncState: SyncState) {
        val remoteUpdateState = SyncState()
        albumsManager.setFeatureSyncState(syncState.albumsState, remoteUpdateState)
        hiddenDialogsManager.setFeatureSyncState(syncState.hiddenDialogsState, remoteUpdateState)
        multiPanelManager.setFeatureSyncState(syncState.multiPanelState, remoteUpdateState)
        profileManager.setFeatureSyncState(syncState.profileState, remoteUpdateState)
        storiesManager.setFeatureSyncState(syncState.storiesState, remoteUpdateState)
        MessagesFiltrationHelper.onSyncStateLoaded(syncState.messagesFiltersState, remoteUpdateState)
        BookmarksHelper.onSyncStateLoaded(syncState.bookmarksState, remoteUpdateState)
        telegramPremiumManager.setFeatureSyncState(syncState.telegramPremiumState, remoteUpdateState)
        filtersManager.setFeatureSyncState(syncState.filtersState, remoteUpdateState)
        allDialogsTabManager.setFeatureSyncState(syncState.allDialogsTabState, remoteUpdateState)
        dialogsSortingManager.setFeatureSyncState(syncState.dialogsSortingState, remoteUpdateState)
        musicManager.setFeatureSyncState(syncState.musicState, remoteUpdateState)
        templatesManager.setFeatureSyncState(syncState.templatesState, remoteUpdateState)
        recentDialogsManager.setFeatureSyncState(syncState.recentDialogsState, remoteUpdateState)
        translationsManager.setFeatureSyncState(syncState.translationsState, remoteUpdateState)
        topicsManager.setFeatureSyncState(syncState.topicsState, remoteUpdateState)
        unreadDialogsNavigationManager.setFeatureSyncState(syncState.unreadDialogsNavigationState, remoteUpdateState)
        textFormattingManager.setFeatureSyncState(syncState.textFormattingState, remoteUpdateState)
        chatAttachAlertManager.setFeatureSyncState(syncState.chatAttachAlertState, remoteUpdateState)
        contextMenuManager.setFeatureSyncState(syncState.contextMenuState, remoteUpdateState)
        quickActionsManager.setFeatureSyncState(syncState.quickActionsState, remoteUpdateState)
        drawerManager.setFeatureSyncState(syncState.drawerState, remoteUpdateState)
        groupMemberActionsManager.setFeatureSyncState(syncState.groupMemberActionsState, remoteUpdateState)
        reactionsManager.setFeatureSyncState(syncState.reactionsState, remoteUpdateState)
        mainTabsManager.setFeatureSyncState(syncState.mainTabsState, remoteUpdateState)
        settingsTabManager.setFeatureSyncState(syncState.settingsTabState, remoteUpdateState)
        otherManager.setFeatureSyncState(syncState.otherState, remoteUpdateState)

        // The upload is queued only if at least one manager or helper wrote a section; if all left
        // theirs null, nothing is sent.
        if (remoteUpdateState.isAnyStateNotNull()) {
            applySyncState(remoteUpdateState)
        }
    }

    /**
     * Dropped at once when sync is off; the queue checks shouldSync again when the request is
     * taken off the queue.
     */
    fun applySyncState(syncState: SyncState) {
        if (!shouldSync()) return
        applySyncStateRequestsQueue.onNext(syncState)
    }

    /**
     * Can be called more than once, from init, a user change or after a clear; each call replaces
     * the previous subscription.
     */
    private fun startApplySyncStateQueue() {
        // Only one subscriber may be attached, or every queued state would be uploaded once per
        // subscriber.
        if (!applySyncStateQueueDisposable.isDisposed) {
            applySyncStateQueueDisposable.dispose()
        }
        // concatMap starts the next request only after the previous inner chain completes,
        // including its one-second delay, so uploads run one at a time at least a second apart.
        applySyncStateQueueDisposable = applySyncStateRequestsQueue
            .subscribeOn(schedulersProvider.io())
            .observeOn(schedulersProvider.io())
            .concatMap { syncState ->
                if (!shouldSync()) return@concatMap Observable.just(true)
                // Captures the id so the upload, any conflict clear and the stored hash all use
                // the same user, even if onUserChanged replaces the field mid-request.
                val userId = userId
                Utilities.stageQueue.postRunnable { isGetSyncStateRequestLocked = true }
                // On success the returned string is stored as lastSyncHash in that user's scoped
                // preferences.
                syncInteractor.applyState(userId, syncState)
                    .subscribeOn(schedulersProvider.io())
                    .observeOn(schedulersProvider.io())
                    .flatMap { resultResponse ->
                        when (resultResponse) {
                            is Result.Success -> Observable.just<Result<String>>(resultResponse)
                            is Result.Error -> {
                                // The remote state was changed elsewhere: drop it and stop this request
                                if (arrayOf<IErrorStatus>(ErrorStatus.ERR_STATE_HAS_BEEN_MODIFIED).contains(resultResponse.error.status)) {
                                    // Clears the remote state for this user; the bare Throwable
                                    // then ends the inner chain and the whole queue, and the
                                    // clear's callback starts a new queue.
                                    clearSyncState(userId)
                                    Observable.error<Result<String>>(Throwable())
                                } else {
                                    // Any other error becomes a value, so it is only logged and
                                    // the queue keeps running.
                                    Observable.just<Result<String>>(Result.error(resultResponse.error))
                                }
                            }

                            else -> Observable.empty<Result<String>>()
                        }
                    }
                    .flatMap { result ->
                        when (result) {
                            is Result.Success -> getScopedPreferenceHelper(userId).lastSyncHash = result.data

                            is Result.Error -> {
                                // Failures other than a modified state end up here and are only
                                // logged.
                                if (StorageGateway.isLogsEnabled()) Timber.d("State applying error: ${result.error.errorMessage}")
                            }

                            else -> {}
                        }
                        // Releases the lock after a success or a logged error; on the conflict
                        // path the clear releases it instead.
                        Utilities.stageQueue.postRunnable { isGetSyncStateRequestLocked = false }
                        Observable.just(true)
                    }
                    .delay(1, TimeUnit.SECONDS, schedulersProvider.computation())
            }
            .subscribe({}, { if (StorageGateway.isLogsEnabled()) Timber.d(it, "Apply queue stopped") })
    }


    /**
     * Clears the remote state of the current user.
     */
    fun clearSyncState() {
        clearSyncState(userId)
    }

    /**
     * Takes an explicit id so the upload queue can clear the user whose request hit the conflict.
     */
    private fun clearSyncState(userId: Long) {
        // Set on the caller's thread right away rather than posted, so loads are blocked before
        // the clear request goes out.
        isGetSyncStateRequestLocked = true
        syncInteractor.clear(userId)
            .observeOn(schedulersProvider.io())
            .subscribe { resultResponse ->
                when (resultResponse) {
                    is Result.Success -> {
                        // A conflict ends the queue subscription, so a new one is started here
                        // before uploads can resume.
                        startApplySyncStateQueue()
                        Utilities.stageQueue.postRunnable { isGetSyncStateRequestLocked = false }
                        messagesController(accountSlot).resetLastGetSyncStateRequestTime()
                    }

                    is Result.Error -> {
                        // The queue is restarted on failure too, so a failed clear does not stop
                        // later uploads.
                        startApplySyncStateQueue()
                        Utilities.stageQueue.postRunnable { isGetSyncStateRequestLocked = false }
                        if (StorageGateway.isLogsEnabled()) Timber.d("Clearing state error: ${resultResponse.error.errorMessage}")
                    }

                    else -> Utilities.stageQueue.postRunnable { isGetSyncStateRequestLocked = false }
                }
            }
            .autoDispose(subscriptions)
    }

    /**
     * Fetches the remote state only when sync is on; results are applied on the UI thread after
     * the lock is checked on stageQueue.
     */
    fun loadSyncState() {
        if (!shouldSync()) return
        syncInteractor.getState(userId)
            .observeOn(schedulersProvider.io())
            .subscribe { resultResponse ->
                when (resultResponse) {
                    is Result.Success -> {
                        // An unmodified response has nothing to apply, but pending migrations are
                        // still pushed.
                        if (!resultResponse.data.isModified) {
                            Utilities.stageQueue.postRunnable {
                                // Checked on stageQueue, where the lock is written, so the read
                                // sees the latest posted value.
                                if (!isGetSyncStateRequestLocked && shouldSync()) runOnUI {
                                    syncPendingMigrations()
                                }
                            }
                            return@subscribe
                        }
                        val syncState = resultResponse.data.state
                        // A response marked modified but with no state is logged and ignored.
                        if (syncState == null) {
                            if (StorageGateway.isLogsEnabled()) Timber.d("Getting state returned modified response without data")
                            return@subscribe
                        }
                        Utilities.stageQueue.postRunnable {
                            // The lock and sync setting are checked again at apply time, because
                            // an upload or reset may have started while the fetch was in flight.
                            if (!isGetSyncStateRequestLocked && shouldSync()) runOnUI {
                                setSyncState(syncState)
                                syncPendingMigrations()
                            }
                        }
                    }

                    is Result.Error -> if (StorageGateway.isLogsEnabled()) Timber.d("Getting state error: ${resultResponse.error.errorMessage}")

                    else -> {}
                }
            }
            .autoDispose(subscriptions)
    }

    /**
     * Signs the user out of the auth service only when no other signed-in slot uses the same
     * account.
     */
    fun logout() {
        val userId = userConfig.clientUserId
        // If the slot's client id is already 0, the cached id is used; for example, a cleared
        // config with cached userId 42 gives activeUserId 42.
        val activeUserId = if (userId == 0L) {
            this.userId
        } else {
            userId
        }

        var isUserLoggedInElsewhere = false
        // Scans every other slot; one activated slot with the same user id is enough to skip the
        // auth logout.
        for (i in 0 until UserConfig.MAX_ACCOUNT_COUNT) {
            if (i == accountSlot) continue
            val userConfig = UserConfig.getInstance(i)
            if (userConfig.isClientActivated() && userConfig.clientUserId == activeUserId) {
                isUserLoggedInElsewhere = true
                break
            }
        }

        // Push tokens are synced first; doFinally then runs on completion, on error, or when the
        // subscription is disposed, for example by onDestroy.
        PushNotificationsManager.syncPushTokensOnLogout()
            .doFinally {
                // Skipped when no user id is known (0) or when another slot still uses this
                // account.
                if (activeUserId != 0L && !isUserLoggedInElsewhere) {
                    authManager.logout(activeUserId)
                }
            }.subscribe()
            .autoDispose(subscriptions)
    }

    /**
     * Called after a fetched state is handled or found unmodified; only these three managers take
     * part.
     */
    private fun syncPendingMigrations() {
        chatAttachAlertManager.syncPendingMigrations()
        templatesManager.syncPendingMigrations()
        profileManager.syncPendingMigrations()
    }

    /**
     * Both premium status and the user's sync setting are read on every call, so turning either
     * off stops new uploads and loads without a restart.
     */
    private fun shouldSync() = ForkPremiumHelper.isPremium() && otherManager.settings.isSyncEnabled

    /**
     * CompositeDisposable.clear disposes current work but keeps the container usable, so later
     * loads and clears can still add to it.
     */
    fun onDestroy() {
        subscriptions.clear()
    }
}
