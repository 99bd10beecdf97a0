/*
 * Loads profile marks and mark icons from the backend and writes what it gets to local DAOs before
 * emitting. Each loading method follows the same order: call the API, map the response with
 * mapSuccess, store the data, then re-emit the same Result. handleError comes last, so database
 * failures also become error Results. setProfileMark stores locally and, unless localOnly is set,
 * reports to the server first.
 */
package com.dalsaLix.storage.data.repository.profile_mark

import com.dalsaLix.storage.data.locale.db.dao.minor.profile_mark.ProfileMarkIconsDao
import com.dalsaLix.storage.data.locale.db.dao.minor.profile_mark.ProfileMarksDao
import com.dalsaLix.storage.data.mapper.profile_mark.mapToDb
import com.dalsaLix.storage.data.mapper.profile_mark.mapToDomain
import com.dalsaLix.storage.data.network.api.own.ProfileMarkApi
import com.dalsaLix.storage.data.network.handlers.impl.ApiErrorHandler
import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.request.profile_mark.GetProfileStyleBatchRequest
import com.dalsaLix.storage.data.network.model.request.profile_mark.GetProfileStyleRequest
import com.dalsaLix.storage.data.network.model.request.profile_mark.SetProfileMarkRequest
import com.dalsaLix.storage.data.utils.extentions.handleError
import com.dalsaLix.storage.data.utils.extentions.mapSuccess
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.profile_mark.ProfileMark
import com.dalsaLix.storage.domain.model.profile_mark.ProfileMarkIcon
import com.dalsaLix.storage.domain.repository.profile_mark.ProfileMarkRepository
import io.reactivex.Completable
import io.reactivex.Observable

/**
 * Marks come from the backend and are stamped with the time they were loaded; every loaded or
 * local-only mark is kept in the minor database, as are the icons of the last load.
 */
class ProfileMarkRepositoryImpl(
    private val api: ProfileMarkApi,
    private val profileMarksDao: ProfileMarksDao,
    private val profileMarkIconsDao: ProfileMarkIconsDao,
    private val errorHandler: ApiErrorHandler,
    private val firebaseErrorHandler: FirebaseFunctionsErrorHandler,
) : ProfileMarkRepository {

    /**
     * If mapSuccess yields an error, data is null and mapOfNotNull gives an empty map, so store
     * inserts an empty list before the error is passed on.
     */
    override fun getProfileMark(userId: Long): Observable<Result<ProfileMark>> = api
        .getProfileStyle(GetProfileStyleRequest(userId))
        .mapSuccess(firebaseErrorHandler) { Result.success(it.style.mark.mapToDomain().setLastUpdateTime(now())) }
        .flatMap { result -> store(mapOfNotNull(userId, result.data)).andThen(Observable.just(result)) }
        .handleError(errorHandler)

    /**
     * Every requested id gets an entry. Example: userIds [1, 2] and a response with only user 2
     * give {1: empty mark, 2: server mark}, with one shared loadTime.
     */
    override fun getProfileMarks(userIds: List<Long>): Observable<Result<Map<Long, ProfileMark>>> = api
        .getProfileStyles(GetProfileStyleBatchRequest(userIds))
        .mapSuccess(firebaseErrorHandler) { response ->
            val loadTime = now()
            // Users the answer leaves out have no mark.
            val marks = userIds.associateWith { ProfileMark(lastUpdateTime = loadTime) } +
                response.data.associate { it.userId to it.style.mark.mapToDomain().setLastUpdateTime(loadTime) }
            // Map plus lets the right side win on equal keys. Ids the response returns without
            // being requested are also kept.
            Result.success(marks)
        }
        .flatMap { result -> store(result.data.orEmpty()).andThen(Observable.just(result)) }
        .handleError(errorHandler)

    /**
     * An error Result has no data, so it skips the database and is emitted as it is.
     */
    override fun getProfileMarkIcons(): Observable<Result<List<ProfileMarkIcon>>> = api
        .getProfileMarkIcons()
        .mapSuccess(firebaseErrorHandler) { response -> Result.success(response.icons.map { it.mapToDomain() }) }
        .flatMap { result ->
            val icons = result.data ?: return@flatMap Observable.just(result)
            // Delete runs before insert, so the table holds only the icons from this load.
            profileMarkIconsDao.rxDeleteAllIcons()
                .andThen(profileMarkIconsDao.rxInsert(icons.map { it.mapToDb() }))
                .andThen(Observable.just(result))
        }
        .handleError(errorHandler)

    /**
     * saved is cold: nothing is written until it is subscribed. With localOnly the server is not
     * called. Otherwise the mark is stored only after the server reports success, and an error
     * Result is re-emitted without storing.
     */
    override fun setProfileMark(userId: Long, profileMark: ProfileMark, localOnly: Boolean): Observable<Result<Unit>> {
        val saved = store(mapOf(userId to profileMark)).andThen(Observable.just(Result.success(Unit)))
        if (localOnly) return saved.handleError(errorHandler)
        return api
            .setProfileMark(SetProfileMarkRequest(profileMark.isEnabled, profileMark.id, profileMark.position.name))
            .mapSuccess(firebaseErrorHandler)
            .flatMap { result -> if (result is Result.Success) saved else Observable.just(Result.error(result.error!!)) }
            .handleError(errorHandler)
    }

    /**
     * Each map key becomes the userId of its database row.
     */
    private fun store(marks: Map<Long, ProfileMark>): Completable =
        profileMarksDao.rxInsert(marks.map { (userId, mark) -> mark.mapToDb(userId) })

    /**
     * A null mark gives an empty map, so store writes no rows.
     */
    private fun mapOfNotNull(userId: Long, mark: ProfileMark?): Map<Long, ProfileMark> =
        if (mark == null) emptyMap() else mapOf(userId to mark)
}
