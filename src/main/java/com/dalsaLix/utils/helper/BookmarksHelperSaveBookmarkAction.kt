/*
 * Completion action for a saved bookmark. The saved message is mapped to Telegram-ready data and
 * cached, and the entry under the old message id is removed. A bookmarkedMessagesAdded
 * notification carrying the bookmark's dialog id is then posted on the UI thread, the save is
 * logged and the state is synced.
 */
package com.dalsaLix.utils.helper

import com.dalsaLix.mapper.chat.mapToTelegramReadyData
import com.dalsaLix.storage.domain.model.bookmarks.BookmarkMessage
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import io.reactivex.functions.Action
import org.telegram.messenger.DialogObject
import org.telegram.messenger.NotificationCenter

internal class BookmarksHelperSaveBookmarkAction(
    private val bookmarkMessage: BookmarkMessage,
    private val oldMessageId: Int
) : Action {
    override fun run() {
        val telegramData = bookmarkMessage.mapToTelegramReadyData()
        // If the mapping fails, the old entry stays cached, yet the notification and the sync
        // below still run.
        if (telegramData != null) {
            BookmarksHelper.addToCache(telegramData)
            BookmarksHelper.removeFromCache(oldMessageId)
        } else {
            val taggedTimber = BookmarksHelper.taggedTimber
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} skipped caching bookmark ${bookmarkMessage.messageId}: invalid source data")
            }
        }

        BookmarksHelper.notificationCenter.postNotificationNameOnUIThread(
            NotificationCenter.bookmarkedMessagesAdded,
            DialogObject.getPeerDialogId(DialogObject.getPeerFromBotApiId(bookmarkMessage.originalPeerId))
        )
        val taggedTimber = BookmarksHelper.taggedTimber
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} saved bookmark: ${bookmarkMessage.messageId}")
        }
        BookmarksHelper.syncCurrentState()
    }
}
