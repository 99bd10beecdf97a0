package com.dalsaLix.storage.domain.repository.bookmarks

import com.dalsaLix.storage.domain.model.bookmarks.BookmarkMessage

import io.reactivex.Completable
import io.reactivex.Single

/**
 * Writes are Completable and reads are Single, so each call ends with one result or one error,
 * never a stream.
 */
interface BookmarksRepository {

    fun addBookmark(bookmarkMessage: BookmarkMessage): Completable

    fun addBookmarks(bookmarks: List<BookmarkMessage>): Completable

    /**
     * Removal is scoped to one peerId, with the ids to remove passed as a list in a single call.
     */
    fun deleteBookmarks(peerId: Long, userIds: List<Int>): Completable

    fun getAllBookmarks(peerId: Long): Single<List<BookmarkMessage>>

    /**
     * queryLength is a Long, unlike the Int paging values used elsewhere.
     */
    fun getBookmarksForPeer(peerId: Long, queryLength: Long): Single<List<BookmarkMessage>>

    fun getBookmarksByMessageIds(peerId: Long, bookmarkIds: List<Int>): Single<List<BookmarkMessage>>

}
