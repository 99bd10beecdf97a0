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
     * Removal is scoped to one chatId, with the ids to remove passed as a list in a single call.
     */
    fun deleteBookmarks(chatId: Long, messageIds: List<Int>): Completable

    fun getAllBookmarks(chatId: Long): Single<List<BookmarkMessage>>

    fun getBookmarksForPeer(chatId: Long, peerId: Long): Single<List<BookmarkMessage>>

    fun getBookmarksByMessageIds(chatId: Long, messageIds: List<Int>): Single<List<BookmarkMessage>>

}
