/*
 * Completes a Single with a chat id once that chat's topics have loaded. As a NotificationCenter
 * delegate, it ignores notifications for other chats. It stays registered while the topics list is
 * still null or empty. On the first non-empty load it unregisters from topicsDidLoaded and emits
 * the chat id, unless the emitter is disposed.
 */
package com.dalsaLix.utils.helper

import com.dalsaLix.storage.domain.utils.system.StorageGateway
import io.reactivex.SingleEmitter
import org.telegram.messenger.NotificationCenter

internal class BookmarksHelperTopicsObserver(
    private val chatId: Long,
    private val emitter: SingleEmitter<Long>
) : NotificationCenter.NotificationCenterDelegate {

    override fun didReceivedNotification(id: Int, account: Int, vararg args: Any?) {
        // A missing or non-Long first argument becomes null, which never equals chatId, so the
        // notification is ignored.
        val loadedChatId = args.getOrNull(0) as? Long
        if (loadedChatId != chatId) return
        val topics = BookmarksHelper.messagesController.topicsController.getTopics(chatId)
        if (topics.isNullOrEmpty()) {
            val taggedTimber = BookmarksHelper.taggedTimber
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} topicsDidLoaded received but topics still empty for chatId: $chatId")
            }
            return
        }
        // It unregisters before emitting, so a later topicsDidLoaded cannot reach an emitter that
        // has already completed.
        BookmarksHelper.notificationCenter.removeObserver(this, NotificationCenter.topicsDidLoaded)
        val taggedTimber = BookmarksHelper.taggedTimber
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} Topics loaded for chatId: $chatId, count: ${topics.size}")
        }
        if (!emitter.isDisposed) {
            emitter.onSuccess(chatId)
        }
    }
}
