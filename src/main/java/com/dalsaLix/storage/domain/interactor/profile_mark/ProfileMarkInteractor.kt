package com.dalsaLix.storage.domain.interactor.profile_mark

import com.dalsaLix.storage.domain.model.profile_mark.ProfileMark
import com.dalsaLix.storage.domain.repository.profile_mark.ProfileMarkRepository
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider

import io.reactivex.Observable

/**
 * Each call only moves subscription onto the io scheduler. The repository stream is otherwise
 * returned unchanged, so callers add their own observeOn.
 */
class ProfileMarkInteractor(
    private val profileMarkRepository: ProfileMarkRepository,
    private val schedulersProvider: SchedulersProvider
) {

    fun getProfileMarkIcons(): Observable<Map<String, String>> {
        return profileMarkRepository.getProfileMarkIcons()
            .subscribeOn(schedulersProvider.io())
    }

    /**
     * A missing mark arrives as a null value, not as an error.
     */
    fun getProfileMark(userId: Long): Observable<ProfileMark?> {
        return profileMarkRepository.getProfileMark(userId)
            .subscribeOn(schedulersProvider.io())
    }

    fun getProfileMarks(userIds: List<Long>): Observable<Map<Long, ProfileMark?>> {
        return profileMarkRepository.getProfileMarks(userIds)
            .subscribeOn(schedulersProvider.io())
    }

    fun setProfileMark(userId: Long, profileMark: ProfileMark, update: Boolean): Observable<*> {
        return profileMarkRepository.setProfileMark(userId, profileMark, update)
            .subscribeOn(schedulersProvider.io())
    }
}
