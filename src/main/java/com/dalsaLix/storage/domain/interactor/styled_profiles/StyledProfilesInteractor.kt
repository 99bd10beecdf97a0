/*
 * Loads the styled-profiles bloom data through the repository on the io scheduler, passing the
 * cache file and the splitLazy flag through unchanged.
 */
package com.dalsaLix.storage.domain.interactor.styled_profiles

import com.dalsaLix.storage.domain.repository.styled_profiles.StyledProfilesRepository
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider

import com.dalsaLix.storage.domain.model.Result
import io.reactivex.Observable

import java.io.File

class StyledProfilesInteractor(
    private val styledProfilesRepository: StyledProfilesRepository,
    private val schedulersProvider: SchedulersProvider
) {

    /**
     * The Result carries a nullable byte array, so callers must handle a success that holds no
     * data.
     */
    fun getStyledProfilesBloom(cacheFile: File, splitLazy: Boolean): Observable<Result<ByteArray?>> {
        return styledProfilesRepository.getStyledProfilesBloom(cacheFile, splitLazy)
            .subscribeOn(schedulersProvider.io())
    }
}
