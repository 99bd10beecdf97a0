/*
 * Declares Room queries over RecentMiniAppsDb, each scoped to a userId and botUsername except
 * deleteAll. Reads return a Single list sorted newest lastUsed first, a nullable single row, or an
 * EXISTS check. Writes return a Completable that runs when subscribed.
 */
package com.dalsaLix.storage.data.locale.db.dao.main

import androidx.room.Dao
import androidx.room.Query
import com.dalsaLix.storage.data.locale.db.dao.base.BaseDao
import com.dalsaLix.storage.data.locale.db.model.mini_apps.RecentMiniAppDbEntity

import io.reactivex.Completable
import io.reactivex.Single

@Dao
abstract class RecentMiniAppsDao : BaseDao<RecentMiniAppDbEntity> {

    /**
     * getAllRecent and getAll run identical SQL, so both return the same rows in the same order.
     */
    @Query("SELECT * FROM RecentMiniAppsDb WHERE userId == :userId ORDER BY lastUsed DESC")
    abstract fun getAllRecent(userId: Long): Single<List<RecentMiniAppDbEntity>>

    @Query("SELECT * FROM RecentMiniAppsDb WHERE userId == :userId ORDER BY lastUsed DESC")
    abstract fun getAll(userId: Long): Single<List<RecentMiniAppDbEntity>>

    /**
     * Runs on the calling thread and returns null when no row matches; if several match, the first
     * by lastUsed descending is returned.
     */
    @Query("SELECT * FROM RecentMiniAppsDb WHERE userId == :userId AND botUsername = :botUsername  ORDER BY lastUsed DESC")
    abstract fun getMiniApp(userId: Long, botUsername: String): RecentMiniAppDbEntity?

    @Query("SELECT EXISTS(SELECT * FROM RecentMiniAppsDb WHERE userId = :userId AND botUsername = :botUsername ORDER BY lastUsed DESC LIMIT 1)")
    abstract fun hasMiniApp(botUsername: String, userId: Long): Single<Boolean>

    /**
     * Refreshes the stored bot details and also moves lastUsed, which changes the row's place in
     * the sorted lists.
     */
    @Query("UPDATE RecentMiniAppsDb SET title = :title, description = :description, serializedBotUser = :serializedBotUser, lastUsed = :lastUsed WHERE userId == :userId AND botUsername = :botUsername")
    abstract fun updateMiniAppByBotUsername(
        botUsername: String,
        title: String,
        description: String,
        serializedBotUser: ByteArray,
        userId: Long,
        lastUsed: Long
    ): Completable

    /**
     * Updates the same fields but leaves lastUsed, so list order stays unchanged.
     */
    @Query("UPDATE RecentMiniAppsDb SET title = :title, description = :description, serializedBotUser = :serializedBotUser WHERE userId == :userId AND botUsername = :botUsername")
    abstract fun updateMiniAppByBotUsernameWithoutLastUsed(
        botUsername: String,
        title: String,
        description: String,
        serializedBotUser: ByteArray,
        userId: Long
    ): Completable

    /**
     * Clears rows for every userId, not just one account.
     */
    @Query("DELETE FROM RecentMiniAppsDb")
    abstract fun deleteAll(): Completable

    /**
     * Removes only the row matching both the userId and the botUsername.
     */
    @Query("DELETE FROM RecentMiniAppsDb WHERE userId = :userId AND botUsername = :botUsername")
    abstract fun deleteByBotUsername(botUsername: String, userId: Long): Completable
}
