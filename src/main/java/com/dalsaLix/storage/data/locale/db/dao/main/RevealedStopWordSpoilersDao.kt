/*
 * Declares the Room DAO for revealed stop-word spoiler rows, adding to BaseDao's shared operations
 * one query that streams every row for a user.
 */
package com.dalsaLix.storage.data.locale.db.dao.main

import androidx.room.Dao
import androidx.room.Query

import com.dalsaLix.storage.data.locale.db.dao.base.BaseDao

import com.dalsaLix.storage.data.locale.db.model.messages_filter.RevealedStopWordSpoilerDb

import io.reactivex.Flowable

@Dao
abstract class RevealedStopWordSpoilersDao : BaseDao<RevealedStopWordSpoilerDb> {

    @Query("SELECT * FROM RevealedStopWordSpoilerDb WHERE userId = :userId")
    abstract fun getRevealedSpoilersByUserIdFlowable(userId: Long): Flowable<List<RevealedStopWordSpoilerDb>>
}
