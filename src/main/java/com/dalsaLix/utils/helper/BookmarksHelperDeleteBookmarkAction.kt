/*
 * Completion action after bookmarks are deleted: it removes each id from the shared cache, logs
 * the count, then syncs the current state.
 */
package com.dalsaLix.utils.helper

import com.dalsaLix.storage.domain.utils.system.StorageGateway
import io.reactivex.functions.Action

internal class BookmarksHelperDeleteBookmarkAction(
    private val messageIds: List<Number>
) : Action {
    override fun run() {
        // Each Number is narrowed with toInt because removeFromCache takes an Int.
        messageIds.forEach { messageId ->
            BookmarksHelper.removeFromCache(messageId.toInt())
        }
        val taggedTimber = BookmarksHelper.taggedTimber
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} deleted ${messageIds.size} bookmarks: $messageIds")
        }
        // The sync runs only after every removal, so it sees the updated cache.
        BookmarksHelper.syncCurrentState()
    }
}
