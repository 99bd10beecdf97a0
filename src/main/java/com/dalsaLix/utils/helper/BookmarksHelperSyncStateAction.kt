/*
 * Completion action for applying a bookmarks state from the server. It stores the state as
 * BookmarksHelper's last synced state, logs the bookmark count, then fires the pending sync
 * completion callback at most once.
 */
package com.dalsaLix.utils.helper

import com.dalsaLix.storage.domain.model.sync.bookmarks.BookmarksState
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import io.reactivex.functions.Action

internal class BookmarksHelperSyncStateAction(
    private val bookmarksState: BookmarksState,
    private val remotePeerId: Long
) : Action {
    override fun run() {
        BookmarksHelper.lastSyncedBookmarksState = bookmarksState
        val taggedTimber = BookmarksHelper.taggedTimber
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} applied bookmarks state from server: ${bookmarksState.bookmarkedMessages.size} bookmarks")
        }
        // The callback gets false when remotePeerId is -1 and true otherwise. It is cleared right
        // after, so a later run finds nothing to invoke.
        BookmarksHelper.syncCompletionCallback?.invoke(remotePeerId != -1L)
        BookmarksHelper.syncCompletionCallback = null
    }
}
