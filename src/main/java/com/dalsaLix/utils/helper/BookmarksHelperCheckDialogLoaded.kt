/*
 * Success callback for checking one dialog's bookmarks. Each returned bookmark is mapped to
 * Telegram-ready data and added to the shared BookmarksHelper cache. A bookmark that fails to map
 * is skipped, with a debug log. Last, the caller's callback receives true only if the returned
 * list is non-empty.
 */
package com.dalsaLix.utils.helper

import com.dalsaLix.fork.utils.Callbacks.Callback1
import com.dalsaLix.mapper.chat.mapToTelegramReadyData
import com.dalsaLix.storage.domain.model.bookmarks.BookmarkMessage
import com.dalsaLix.storage.domain.utils.system.StorageGateway

internal class BookmarksHelperCheckDialogLoaded(
    private val onLoadedAction: Callback1<Boolean>,
    private val dialogId: Long
) : Function1<List<BookmarkMessage>, Unit> {
    override fun invoke(bookmarks: List<BookmarkMessage>) {
        if (bookmarks.isNotEmpty()) {
            for (bookmark in bookmarks) {
                val telegramData = bookmark.mapToTelegramReadyData()
                // A null mapping leaves that bookmark out of the cache, but it still counts in the
                // logged size and in the true result.
                if (telegramData != null) {
                    BookmarksHelper.addToCache(telegramData)
                } else {
                    val taggedTimber = BookmarksHelper.taggedTimber
                    if (StorageGateway.isLogsEnabled) {
                        taggedTimber.timber.d("${taggedTimber.tagPrefix} skipped caching bookmark ${bookmark.messageId}: invalid source data")
                    }
                }
            }
            val taggedTimber = BookmarksHelper.taggedTimber
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} loaded and cached ${bookmarks.size} bookmarks for dialog: $dialogId")
            }
        }
        onLoadedAction.invoke(bookmarks.isNotEmpty())
    }
}
