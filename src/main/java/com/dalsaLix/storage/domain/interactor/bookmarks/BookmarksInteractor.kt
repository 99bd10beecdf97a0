/*
 * Wraps BookmarksRepository for bookmarks kept per chat: adding one or a batch, reading by message
 * ids, for a peer or for the whole chat, and deleting by message ids. Each call returns the
 * repository's Completable or Single with subscribeOn the io scheduler, so the work starts there
 * once subscribed.
 */
package com.dalsaLix.storage.domain.interactor.bookmarks

import com.dalsaLix.storage.domain.model.bookmarks.BookmarkMessage
import com.dalsaLix.storage.domain.repository.bookmarks.BookmarksRepository
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import io.reactivex.Completable
import io.reactivex.Single

class BookmarksInteractor(
    private val repository: BookmarksRepository,
    private val schedulersProvider: SchedulersProvider,
){
    fun addBookmark(bookmarkMessage: BookmarkMessage): Completable = repository.addBookmark(bookmarkMessage)
        .subscribeOn(schedulersProvider.io())

    /**
     * Batch form of addBookmark; the whole list goes to a single repository call.
     */
    fun addBookmarks(bookmarks: List<BookmarkMessage>): Completable = repository.addBookmarks(bookmarks)
        .subscribeOn(schedulersProvider.io())

    fun getBookmarksByMessageIds(chatId: Long, messageIds: List<Int>): Single<List<BookmarkMessage>> = repository
        .getBookmarksByMessageIds(chatId, messageIds)
        .subscribeOn(schedulersProvider.io())

    fun getAllBookmarks(chatId: Long): Single<List<BookmarkMessage>> = repository.getAllBookmarks(chatId)
        .subscribeOn(schedulersProvider.io())

    fun deleteBookmarks(chatId: Long, messageIds: List<Int>): Completable = repository.deleteBookmarks(chatId, messageIds)
        .subscribeOn(schedulersProvider.io())

    /**
     * The peerId argument narrows the lookup that getAllBookmarks does for the whole chat.
     */
    fun getBookmarksForPeer(chatId: Long, peerId: Long): Single<List<BookmarkMessage>> = repository.getBookmarksForPeer(chatId, peerId)
        .subscribeOn(schedulersProvider.io())
}
