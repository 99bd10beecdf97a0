/*
 * Fetches profile marks by user id as RxJava Singles; the implementation stores isMarked as 1 or 0
 * and replaces rows on insert conflicts.
 */
package com.dalsaLix.storage.data.locale.db.dao.minor.profile_mark

import androidx.room.Dao
import androidx.room.Query

import com.dalsaLix.storage.data.locale.db.dao.base.BaseDao
import com.dalsaLix.storage.data.locale.db.model.profile_mark.ProfileMarkDb

import io.reactivex.Single

@Dao
abstract class ProfileMarksDao : BaseDao<ProfileMarkDb> {

    /**
     * Emits every row for that user, or an empty list if none match.
     */
    @Query("select * from ProfileMarkDb where userId = :userId")
    abstract fun getProfileMark(userId: Long): Single<out List<ProfileMarkDb>>

    /**
     * One placeholder per id, so three ids give IN (?,?,?); an empty list matches no rows.
     */
    @Query("select * from ProfileMarkDb where userId in (:userIds)")
    abstract fun getProfileMarks(userIds: List<Long>): Single<out List<ProfileMarkDb>>
}
