package com.dalsaLix.storage.domain.repository.profile_mark

import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.profile_mark.ProfileMark
import com.dalsaLix.storage.domain.model.profile_mark.ProfileMarkIcon

import io.reactivex.Observable

interface ProfileMarkRepository {

    fun getProfileMark(userId: Long): Observable<Result<ProfileMark>>

    /**
     * Batch form of getProfileMark, with many user ids sent in one call.
     */
    fun getProfileMarks(userIds: List<Long>): Observable<Result<Map<Long, ProfileMark>>>

    fun getProfileMarkIcons(): Observable<Result<List<ProfileMarkIcon>>>

    /**
     * The user id, the mark and the local-only flag are all required together. A local-only mark
     * is only stored on this device; otherwise it is sent to the server first, as the signed-in
     * user's own mark.
     */
    fun setProfileMark(userId: Long, profileMark: ProfileMark, localOnly: Boolean): Observable<Result<Unit>>

}
