/*
 * Declares a Room lookup of the summary stored for one message, keyed by userId, dialogId and
 * messageId.
 */
package com.dalsaLix.storage.data.locale.db.dao.minor.ai

import androidx.room.Dao
import androidx.room.Query

import com.dalsaLix.storage.data.locale.db.dao.base.BaseDao
import com.dalsaLix.storage.data.locale.db.model.ai.SingleMessageSummaryDbEntity

import io.reactivex.Single

@Dao
abstract class AiSingleMessageSummariesDao : BaseDao<SingleMessageSummaryDbEntity> {

    @Query(
        "SELECT * FROM SingleMessageSummaryDbEntity " +
                "WHERE userId = :userId AND dialogId = :dialogId AND messageId = :messageId"
    )
    /**
     * The result is a Single, so a missing row surfaces as an error instead of an empty result.
     */
    abstract fun getSummary(userId: Long, dialogId: Long, messageId: Int): Single<SingleMessageSummaryDbEntity>
}
