/*
 * Forwards profile-mark requests (icon list, one user's mark, a batch of marks, and setting a
 * mark) to the repository. The only change is subscribeOn the io scheduler, so the repository work
 * starts off the caller's thread. Each method otherwise returns the repository's Observable of
 * Result as it is, and the class keeps no state and needs no order of calls.
 */
package com.dalsaLix.storage.domain.interactor.profile_mark

import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.profile_mark.ProfileMark
import com.dalsaLix.storage.domain.model.profile_mark.ProfileMarkIcon
import com.dalsaLix.storage.domain.repository.profile_mark.ProfileMarkRepository
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider

import io.reactivex.Observable

class ProfileMarkInteractor(
    private val profileMarkRepository: ProfileMarkRepository,
    private val schedulersProvider: SchedulersProvider
) {

    fun getProfileMarkIcons(): Observable<Result<List<ProfileMarkIcon>>> {
        return profileMarkRepository.getProfileMarkIcons()
            .subscribeOn(schedulersProvider.io())
    }

    /**
     * A user without a mark arrives as a disabled mark, not as an error.
     */
    fun getProfileMark(userId: Long): Observable<Result<ProfileMark>> {
        return profileMarkRepository.getProfileMark(userId)
            .subscribeOn(schedulersProvider.io())
    }

    /**
     * The whole id list goes to the repository in one call, and the Map arrives wrapped in a
     * single Result, so one error covers the whole batch.
     */
    fun getProfileMarks(userIds: List<Long>): Observable<Result<Map<Long, ProfileMark>>> {
        return profileMarkRepository.getProfileMarks(userIds)
            .subscribeOn(schedulersProvider.io())
    }

    /**
     * The update flag is passed through untouched, and what it changes is up to the repository.
     */
    fun setProfileMark(userId: Long, profileMark: ProfileMark, update: Boolean): Observable<Result<Unit>> {
        return profileMarkRepository.setProfileMark(userId, profileMark, update)
            .subscribeOn(schedulersProvider.io())
    }
}
