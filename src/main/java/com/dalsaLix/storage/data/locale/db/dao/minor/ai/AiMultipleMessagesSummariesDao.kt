/*
 * Declares Room queries that read and delete the summary row kept for one user's dialog, both
 * matching on the same userId and dialogId pair.
 */
package com.dalsaLix.storage.data.locale.db.dao.minor.ai

import androidx.room.Dao
import androidx.room.Query

import com.dalsaLix.storage.data.locale.db.dao.base.BaseDao
import com.dalsaLix.storage.data.locale.db.model.ai.MessagesSummaryDbEntity

import io.reactivex.Completable
import io.reactivex.Maybe

@Dao
abstract class AiMultipleMessagesSummariesDao : BaseDao<MessagesSummaryDbEntity> {

    @Query(
        "SELECT * FROM MessagesSummaryDbEntity " +
                "WHERE userId = :userId AND dialogId = :dialogId"
    )
    /**
     * The Maybe completes empty when no row matches, and if several rows match, only the first one
     * read is returned.
     */
    abstract fun getSummary(userId: Long, dialogId: Long): Maybe<MessagesSummaryDbEntity>

    @Query(
        "DELETE FROM MessagesSummaryDbEntity " +
                "WHERE userId = :userId AND dialogId = :dialogId"
    )
    abstract fun deleteSummary(userId: Long, dialogId: Long): Completable
}
