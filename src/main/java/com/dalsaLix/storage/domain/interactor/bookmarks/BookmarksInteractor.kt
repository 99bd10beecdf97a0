package com.dalsaLix.storage.domain.interactor.bookmarks

import com.dalsaLix.storage.domain.model.bookmarks.BookmarkMessage
import com.dalsaLix.storage.domain.repository.bookmarks.BookmarksRepository
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import io.reactivex.Completable
import io.reactivex.Single

/**
 * Every method only delegates to the repository and subscribes on the io scheduler. Results arrive
 * off the main thread unless the caller adds observeOn.
 */
class BookmarksInteractor(
    private val repository: BookmarksRepository,
    private val schedulersProvider: SchedulersProvider,
){
    fun addBookmark(bookmarkMessage: BookmarkMessage): Completable = repository.addBookmark(bookmarkMessage)
        .subscribeOn(schedulersProvider.io())

    fun addBookmarks(bookmarks: List<BookmarkMessage>): Completable = repository.addBookmarks(bookmarks)
        .subscribeOn(schedulersProvider.io())

    /**
     * Message ids are passed through unchanged. What an empty or duplicate list returns is up to
     * the repository.
     */
    fun getBookmarksByMessageIds(peerId: Long, messageIds: List<Int>): Single<List<BookmarkMessage>> = repository
        .getBookmarksByMessageIds(peerId, messageIds)
        .subscribeOn(schedulersProvider.io())

    fun getAllBookmarks(peerId: Long): Single<List<BookmarkMessage>> = repository.getAllBookmarks(peerId)
        .subscribeOn(schedulersProvider.io())

    fun deleteBookmarks(peerId: Long, messageIds: List<Int>): Completable = repository.deleteBookmarks(peerId, messageIds)
        .subscribeOn(schedulersProvider.io())

    /**
     * The threadId argument narrows the lookup that getAllBookmarks does for the whole peer.
     */
    fun getBookmarksForPeer(peerId: Long, threadId: Long): Single<List<BookmarkMessage>> = repository.getBookmarksForPeer(peerId, threadId)
        .subscribeOn(schedulersProvider.io())
}
