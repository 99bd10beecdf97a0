/*
 * Room DAO for MessagesFilterDb rows: it takes generic writes from BaseDao and adds Flowable
 * streams of one user's filters and of all enabled filters, plus a Completable delete by id.
 */
package com.dalsaLix.storage.data.locale.db.dao.main

import androidx.room.Dao
import androidx.room.Query

import com.dalsaLix.storage.data.locale.db.dao.base.BaseDao
import com.dalsaLix.storage.data.locale.db.model.messages_filter.MessagesFilterDb

import io.reactivex.Completable
import io.reactivex.Flowable

@Dao
internal abstract class MessagesFiltersDao : BaseDao<MessagesFilterDb> {

    @Query("SELECT * FROM MessagesFilterDb WHERE userId = :userId")
    abstract fun getFiltersByUserFlowable(userId: Long): Flowable<List<MessagesFilterDb>>

    /**
     * Has no userId condition, so enabled filters of every user are returned together.
     */
    @Query("SELECT * FROM MessagesFilterDb WHERE isEnabled = 1")
    abstract fun getEnabledFiltersFlowable(): Flowable<List<MessagesFilterDb>>

    @Query("DELETE FROM MessagesFilterDb WHERE id = :id")
    abstract fun rxDeleteById(id: String): Completable
}
