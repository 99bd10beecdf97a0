/*
 * Success callback that maps each returned bookmark message to a sync state and hands the list to
 * BookmarksHelper, together with the chat id fixed at construction.
 */
package com.dalsaLix.utils.helper

import com.dalsaLix.storage.data.mapper.sync.mapToSyncState
import com.dalsaLix.storage.domain.model.bookmarks.BookmarkMessage

class SyncCurrentStateSuccess(
    private val currentChatId: Long
) : (List<BookmarkMessage>) -> Unit {
    override fun invoke(result: List<BookmarkMessage>) {
        BookmarksHelper.applySyncState(
            currentChatId,
            result.map { message -> message.mapToSyncState() }
        )
    }
}
