package com.dalsaLix.storage.domain.repository.profile_mark

import com.dalsaLix.storage.domain.model.profile_mark.ProfileMark

import io.reactivex.Observable

interface ProfileMarkRepository {

    fun getProfileMark(userId: Long): Observable<*>

    /**
     * Batch form of getProfileMark, with many user ids sent in one call.
     */
    fun getProfileMarks(userIds: List<Long>): Observable<*>

    fun getProfileMarkIcons(): Observable<*>

    /**
     * The icon id, the mark and the visibility flag are all required together.
     */
    fun setProfileMark(markIconId: Long, profileMark: ProfileMark, visible: Boolean): Observable<*>

}
