package com.dalsaLix.manager

import android.os.Bundle
import android.os.Looper
import com.dalsaLix.fork.extensions.accountInstance
import com.dalsaLix.fork.extensions.runOnUI
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import io.reactivex.Completable
import io.reactivex.Single
import java.util.concurrent.TimeUnit
import org.telegram.messenger.AccountInstance
import org.telegram.messenger.NotificationCenter
import org.telegram.tgnet.TLRPC
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.ChatActivity
import org.telegram.ui.LaunchActivity

class MessagesControllerHelper(private val schedulersProvider: SchedulersProvider) {

    /**
     * Log lines are prefixed with this class's simple name through tagPrefix.
     */
    private val taggedTimber = TaggedTimber(MessagesControllerHelper::class.java.simpleName)


    /**
     * Возвращает актуальный accountInstance
     */
    fun captureAccountInstance(): AccountInstance =
        accountInstance()

    /**
     * Проверяет, есть ли диалог
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun hasDialog(
        accountInstance: AccountInstance,
        dialogId: Long
    ): Boolean =
        accountInstance.messagesController.hasDialog(dialogId)

    /**
     * Возвращает определяет что пир заблочен
     */
    @Suppress("unused")
    fun isPeerBlocked(
        accountInstance: AccountInstance,
        peerId: Long
    ): Boolean =
        accountInstance.messagesController.blockePeers.indexOfKey(peerId) >= 0

    /**
     * Блочит пира
     */
    fun blockPeer(accountInstance: AccountInstance, peerId: Long) {
        accountInstance.messagesController.blockPeer(peerId)
    }

    internal fun isCurrentUserChatOpen(
        accountInstance: AccountInstance,
        dialogId: Long,
        navigationSource: MessagesControllerNavigationSource?
    ): Boolean {
        val fragment = getSafeFragment(accountInstance, navigationSource)
        // False when there is no valid fragment or the top one is not a ChatActivity.
        return fragment is ChatActivity && fragment.dialogId == dialogId
    }

    internal fun shakeCurrentChatIfPossible(
        accountInstance: AccountInstance,
        navigationSource: MessagesControllerNavigationSource?
    ) {
        (getSafeFragment(accountInstance, navigationSource) as? ChatActivity)?.shakeContent()
    }

    fun getSafeFragment(
        accountInstance: AccountInstance,
        navigationSource: MessagesControllerNavigationSource? = null
    ): BaseFragment? {
        // The caller's fragment is preferred, but only if it passes isValidFragment. Otherwise the
        // last fragment of LaunchActivity is tried under the same rule, and null results when
        // neither qualifies.
        val explicitFragment = navigationSource?.fragment
            ?.takeIf { isValidFragment(accountInstance, it) }
        if (explicitFragment != null) {
            return explicitFragment
        }

        return LaunchActivity.getSafeLastFragment()
            ?.takeIf { isValidFragment(accountInstance, it) }
    }

    fun openChat(
        accountInstance: AccountInstance,
        chat: TLRPC.Chat,
        navigationSource: MessagesControllerNavigationSource?
    ) {
        accountInstance.messagesController.openChatOrProfileWith(
            null,
            chat,
            requireFragment(accountInstance, navigationSource),
            1,
            false,
            null
        )
    }

    fun openExistingBotChat(
        accountInstance: AccountInstance,
        user: TLRPC.User,
        navigationSource: MessagesControllerNavigationSource?
    ) {
        val botArgs = createChatArgs(userId = user.id)
        val fragment = requireFragment(accountInstance, navigationSource)
        fragment.presentFragment(ChatActivity(botArgs), false)
    }

    fun openBotChat(
        accountInstance: AccountInstance,
        user: TLRPC.User,
        visibleCommand: String,
        startParameter: String?,
        navigationSource: MessagesControllerNavigationSource?,
        forceRestart: Boolean
    ) {
        val chatArgs = createChatArgs(userId = user.id).apply {
            putBoolean("auto_activate_bot", true)
            // The force flag is put only when true, so its absence stands for no restart.
            if (forceRestart) {
                putBoolean("bot_force_restart", true)
            }
            putString("bot_start_command", visibleCommand)
            // Null or blank start parameters are left out of the Bundle entirely instead of being
            // stored as empty.
            if (!startParameter.isNullOrBlank()) {
                putString("bot_start_parameter", startParameter)
            }
        }

        val fragment = requireFragment(accountInstance, navigationSource)
        fragment.presentFragment(ChatActivity(chatArgs), false)
    }

    /**
     * Ждёт события старта бота в диалоге, по таймауту отдаёт false
     */
    fun awaitBotStartFired(
        accountInstance: AccountInstance,
        dialogId: Long,
        timeoutMillis: Long
    ): Single<Boolean> =
        Single.create<Boolean> { emitter ->
            var delegate: NotificationCenter.NotificationCenterDelegate? = null

            // Clearing delegate makes removal idempotent. Both the success path and the
            // cancellable call this, and only the first call actually unregisters.
            fun removeObserver() {
                delegate?.let {
                    accountInstance.notificationCenter.removeObserver(
                        it,
                        NotificationCenter.adsAutoActionBotStartFired
                    )
                    delegate = null
                }
            }

            // Disposal can come from any thread, for example when the timeout fires on the
            // computation scheduler. Removal is therefore posted to the UI thread, where the
            // observer was added.
            emitter.setCancellable {
                runOnUI {
                    removeObserver()
                }
            }

            // Observers are always added and removed on the main thread. On another thread the
            // registration is posted through runOnUI, and the emitter is checked again once it
            // runs there.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                if (emitter.isDisposed) {
                    return@create
                }
                delegate = object : NotificationCenter.NotificationCenterDelegate {
                    override fun didReceivedNotification(
                        id: Int,
                        account: Int,
                        vararg args: Any?
                    ) {
                        if (id != NotificationCenter.adsAutoActionBotStartFired) {
                            return
                        }
                        // A missing or non-numeric first argument gives null. Null never equals
                        // dialogId, so such notifications are ignored rather than completing the
                        // wait.
                        val startedDialogId = (args.getOrNull(0) as? Number)?.toLong()
                        if (startedDialogId != dialogId) {
                            return
                        }
                        removeObserver()
                        // The subscriber may have been disposed between registration and the
                        // event. Emitting is skipped then.
                        if (!emitter.isDisposed) {
                            emitter.onSuccess(true)
                        }
                    }
                }
                accountInstance.notificationCenter.addObserver(
                    delegate,
                    NotificationCenter.adsAutoActionBotStartFired
                )
            } else {
                // The timeout applies to both paths. If no matching event arrives within
                // timeoutMillis, the fallback Single.just(false) emits false, so this Single never
                // fails on timeout.
                runOnUI {
                    if (emitter.isDisposed) {
                        return@runOnUI
                    }
                    delegate = object : NotificationCenter.NotificationCenterDelegate {
                        override fun didReceivedNotification(
                            id: Int,
                            account: Int,
                            vararg args: Any?
                        ) {
                            if (id != NotificationCenter.adsAutoActionBotStartFired) {
                                return
                            }
                            val startedDialogId = (args.getOrNull(0) as? Number)?.toLong()
                            if (startedDialogId != dialogId) {
                                return
                            }
                            removeObserver()
                            if (!emitter.isDisposed) {
                                emitter.onSuccess(true)
                            }
                        }
                    }
                    accountInstance.notificationCenter.addObserver(
                        delegate,
                        NotificationCenter.adsAutoActionBotStartFired
                    )
                }
            }
        }.timeout(
            timeoutMillis,
            TimeUnit.MILLISECONDS,
            schedulersProvider.computation(),
            Single.just<Boolean>(false)
        )

    /**
     * Удаляет диалог и ждёт уведомления dialogDeleted
     */
    fun deleteDialogAwait(
        accountInstance: AccountInstance,
        dialogId: Long,
        revoke: Boolean
    ): Completable =
        Completable.create { emitter ->
            var observer: NotificationCenter.NotificationCenterDelegate? = null

            fun removeObserver() {
                observer?.let {
                    accountInstance.notificationCenter.removeObserver(
                        it,
                        NotificationCenter.dialogDeleted
                    )
                    observer = null
                }
            }

            fun completeDeletion() {
                removeObserver()
                if (!emitter.isDisposed) {
                    emitter.onComplete()
                }
            }

            emitter.setCancellable {
                runOnUI {
                    removeObserver()
                }
            }

            if (Looper.myLooper() == Looper.getMainLooper()) {
                if (emitter.isDisposed) {
                    return@create
                }
                // A dialog that is already absent completes at once without calling deleteDialog.
                if (!accountInstance.messagesController.hasDialog(dialogId)) {
                    if (StorageGateway.isLogsEnabled()) {
                        taggedTimber.timber.d("${taggedTimber.tagPrefix} deleteDialog skipped | dialogId:$dialogId already absent")
                    }
                    completeDeletion()
                    return@create
                }
                observer = object : NotificationCenter.NotificationCenterDelegate {
                    override fun didReceivedNotification(
                        id: Int,
                        account: Int,
                        vararg args: Any?
                    ) {
                        if (id != NotificationCenter.dialogDeleted) {
                            return
                        }
                        val deletedDialogId = (args.getOrNull(0) as? Number)?.toLong()
                        if (deletedDialogId != dialogId) {
                            return
                        }
                        if (StorageGateway.isLogsEnabled()) {
                            taggedTimber.timber.d("${taggedTimber.tagPrefix} dialogDeleted observed | dialogId:$dialogId")
                        }
                        completeDeletion()
                    }
                }
                // The observer is registered before deleteDialog is called, so a dialogDeleted
                // notification posted during that call is not missed.
                accountInstance.notificationCenter.addObserver(
                    observer,
                    NotificationCenter.dialogDeleted
                )
                // Disposal may have happened while registering. In that case the observer is
                // removed and deleteDialog is never called.
                if (emitter.isDisposed) {
                    removeObserver()
                    return@create
                }
                if (StorageGateway.isLogsEnabled()) {
                    taggedTimber.timber.d("${taggedTimber.tagPrefix} deleteDialog waiting for dialogDeleted | dialogId:$dialogId")
                }
                accountInstance.messagesController.deleteDialog(dialogId, 0, revoke)
                // If deleteDialog already dropped the dialog synchronously, this completes without
                // waiting. A later dialogDeleted is then harmless, because completeDeletion has
                // cleared the observer and the emitter is checked.
                if (!accountInstance.messagesController.hasDialog(dialogId)) {
                    if (StorageGateway.isLogsEnabled()) {
                        taggedTimber.timber.d("${taggedTimber.tagPrefix} deleteDialog completed without wait | dialogId:$dialogId")
                    }
                    completeDeletion()
                }
            } else {
                runOnUI {
                    if (emitter.isDisposed) {
                        return@runOnUI
                    }
                    if (!accountInstance.messagesController.hasDialog(dialogId)) {
                        if (StorageGateway.isLogsEnabled()) {
                            taggedTimber.timber.d("${taggedTimber.tagPrefix} deleteDialog skipped | dialogId:$dialogId already absent")
                        }
                        completeDeletion()
                        return@runOnUI
                    }
                    observer = object : NotificationCenter.NotificationCenterDelegate {
                        override fun didReceivedNotification(
                            id: Int,
                            account: Int,
                            vararg args: Any?
                        ) {
                            if (id != NotificationCenter.dialogDeleted) {
                                return
                            }
                            val deletedDialogId = (args.getOrNull(0) as? Number)?.toLong()
                            if (deletedDialogId != dialogId) {
                                return
                            }
                            if (StorageGateway.isLogsEnabled()) {
                                taggedTimber.timber.d("${taggedTimber.tagPrefix} dialogDeleted observed | dialogId:$dialogId")
                            }
                            completeDeletion()
                        }
                    }
                    accountInstance.notificationCenter.addObserver(
                        observer,
                        NotificationCenter.dialogDeleted
                    )
                    if (emitter.isDisposed) {
                        removeObserver()
                        return@runOnUI
                    }
                    if (StorageGateway.isLogsEnabled()) {
                        taggedTimber.timber.d("${taggedTimber.tagPrefix} deleteDialog waiting for dialogDeleted | dialogId:$dialogId")
                    }
                    accountInstance.messagesController.deleteDialog(dialogId, 0, revoke)
                    if (!accountInstance.messagesController.hasDialog(dialogId)) {
                        if (StorageGateway.isLogsEnabled()) {
                            taggedTimber.timber.d("${taggedTimber.tagPrefix} deleteDialog completed without wait | dialogId:$dialogId")
                        }
                        completeDeletion()
                    }
                }
            }
        }
            .timeout(
                60,
                TimeUnit.SECONDS,
                schedulersProvider.computation()
            )
            .doOnError {
                // Reached on the 60-second timeout, which has no fallback and so surfaces as a
                // TimeoutException, or on any other error. The error still reaches the subscriber
                // after logging.
                if (StorageGateway.isLogsEnabled()) {
                    taggedTimber.timber.e(it, "${taggedTimber.tagPrefix} deleteDialog timeout/error | dialogId:$dialogId")
                }
            }

    /**
     * Throws IllegalStateException through error() when no valid fragment exists, so the open*
     * methods fail rather than silently doing nothing.
     */
    private fun requireFragment(
        accountInstance: AccountInstance,
        navigationSource: MessagesControllerNavigationSource?
    ): BaseFragment =
        getSafeFragment(
            accountInstance = accountInstance,
            navigationSource = navigationSource
        ) ?: error("MessagesControllerHelper fragment is unavailable")

    /**
     * A fragment counts only while attached to an activity and bound to the same account as
     * accountInstance. This prevents navigating inside another account's stack.
     */
    private fun isValidFragment(
        accountInstance: AccountInstance,
        fragment: BaseFragment
    ): Boolean =
        fragment.parentActivity != null && fragment.currentAccount == accountInstance.currentAccount

    /**
     * Each id is put only when non-null. Both can be set, and with no arguments the Bundle is
     * empty.
     */
    private fun createChatArgs(userId: Long? = null, chatId: Long? = null): Bundle {
        return Bundle().apply {
            if (userId != null) {
                putLong("user_id", userId)
            }
            if (chatId != null) {
                putLong("chat_id", chatId)
            }
        }
    }
}
