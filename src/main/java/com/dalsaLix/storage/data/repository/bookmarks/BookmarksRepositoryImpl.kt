/*
 * Adapts BookmarksDao to the BookmarksRepository contract by passing each call to the DAO with the
 * same chat, peer and message arguments. Writes convert BookmarkMessage values with mapToDb before
 * inserting, and reads convert each returned row with mapToDomain, so callers only see domain
 * models.
 */
package com.dalsaLix.storage.data.repository.bookmarks

import com.dalsaLix.storage.data.locale.db.dao.main.BookmarksDao
import com.dalsaLix.storage.data.mapper.bookmarks.mapToDb
import com.dalsaLix.storage.data.mapper.bookmarks.mapToDomain
import com.dalsaLix.storage.domain.model.bookmarks.BookmarkMessage
import com.dalsaLix.storage.domain.repository.bookmarks.BookmarksRepository

import io.reactivex.Completable
import io.reactivex.Single

class BookmarksRepositoryImpl(
    private val bookmarksDao: BookmarksDao
) : BookmarksRepository {

    override fun addBookmark(bookmarkMessage: BookmarkMessage): Completable {
        return bookmarksDao.rxInsert(bookmarkMessage.mapToDb())
    }

    override fun addBookmarks(bookmarks: List<BookmarkMessage>): Completable {
        // Converts the whole list first and inserts it in one DAO call; an empty list still
        // reaches rxInsert.
        return bookmarksDao.rxInsert(bookmarks.map {
            it.mapToDb()
        })
    }

    override fun getBookmarksByMessageIds(chatId: Long, messageIds: List<Int>): Single<List<BookmarkMessage>> {
        // The outer map transforms the list the Single emits and the inner map converts each row,
        // so three rows come back as three BookmarkMessage objects in the same order.
        return bookmarksDao.getBookmarksByMessageIds(chatId, messageIds).map { list -> list.map { it.mapToDomain() } }
    }

    override fun getAllBookmarks(chatId: Long): Single<List<BookmarkMessage>> {
        return bookmarksDao.getAllBookmarks(chatId).map { list -> list.map { it.mapToDomain() } }
    }

    override fun deleteBookmarks(chatId: Long, messageIds: List<Int>): Completable {
        // Only ids are passed, so no mapping is needed and the DAO's Completable is returned
        // unchanged.
        return bookmarksDao.deleteBookmarks(chatId, messageIds)
    }

    override fun getBookmarksForPeer(chatId: Long, peerId: Long): Single<List<BookmarkMessage>> {
        return bookmarksDao.getBookmarksForPeer(chatId, peerId).map { list -> list.map { it.mapToDomain() } }
    }
}
