/*
 * Declares Room queries over BookmarkMessageDbEntity that always filter on chatId first. Reads
 * return RxJava Single lists and deletion returns a Completable; inserts come from BaseDao.
 */
package com.dalsaLix.storage.data.locale.db.dao.main

import androidx.room.Dao
import androidx.room.Query
import com.dalsaLix.storage.data.locale.db.dao.base.BaseDao
import com.dalsaLix.storage.data.locale.db.model.bookmarks.BookmarkMessageDbEntity

import io.reactivex.Completable
import io.reactivex.Single

@Dao
abstract class BookmarksDao : BaseDao<BookmarkMessageDbEntity> {

    @Query("SELECT * FROM BookmarkMessageDbEntity WHERE chatId = :chatId AND messageId IN (:messageIds)")
    abstract fun getBookmarksByMessageIds(
        chatId: Long,
        messageIds: List<Int>
    ): Single<List<BookmarkMessageDbEntity>>

    @Query("SELECT * FROM BookmarkMessageDbEntity WHERE chatId = :chatId")
    abstract fun getAllBookmarks(
        chatId: Long
    ): Single<List<BookmarkMessageDbEntity>>

    @Query("SELECT * FROM BookmarkMessageDbEntity WHERE chatId = :chatId AND originalPeerId = :peerId")
    abstract fun getBookmarksForPeer(
        chatId: Long,
        peerId: Long
    ): Single<List<BookmarkMessageDbEntity>>

    /**
     * Deletion is limited to chatId, so the same message ids in another chat stay untouched.
     */
    @Query("DELETE FROM BookmarkMessageDbEntity WHERE chatId = :chatId AND messageId IN (:messageIds)")
    abstract fun deleteBookmarks(
        chatId: Long,
        messageIds: List<Int>
    ): Completable

}
