/*
 * Reads and clears stored profile mark icons through RxJava types, while inserts come from
 * BaseDao; the Room implementation writes both id and url with INSERT OR REPLACE.
 */
package com.dalsaLix.storage.data.locale.db.dao.minor.profile_mark

import androidx.room.Dao
import androidx.room.Query

import com.dalsaLix.storage.data.locale.db.dao.base.BaseDao
import com.dalsaLix.storage.data.locale.db.model.profile_mark.ProfileMarkIconDb

import io.reactivex.Completable
import io.reactivex.Single

@Dao
abstract class ProfileMarkIconsDao : BaseDao<ProfileMarkIconDb> {

    /**
     * Emits every row as one list, or an empty list when the table has none, as a read-only query.
     */
    @Query("select * from ProfileMarkIconDb")
    abstract fun getProfileMarkIcons(): Single<out List<ProfileMarkIconDb>>

    /**
     * Clears the table inside a write transaction once subscribed.
     */
    @Query("delete from ProfileMarkIconDb")
    abstract fun rxDeleteAllIcons(): Completable
}
