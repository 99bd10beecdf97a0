/*
 * Holds the bookmarked messages for one peer id; both fields are non-null, so this state is never
 * invalid.
 */
package com.dalsaLix.storage.domain.model.sync.bookmarks

import com.dalsaLix.storage.domain.model.sync.base.IFeatureSyncState

class BookmarksState(
    val peerId: Long,
    val bookmarkedMessages: List<BookmarkedMessageState>,
) : IFeatureSyncState {

    override fun isNotValidState() = false
}
