package com.dalsaLix.storage.domain.interactor.safestars

import com.dalsaLix.storage.domain.model.safestars.SafeStarsBuyParams
import com.dalsaLix.storage.domain.repository.safestars.SafeStarsRepository
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider

import io.reactivex.Observable

/**
 * All calls only subscribe on the io scheduler. Results are untyped Observable<*>, so callers cast
 * the emitted values themselves.
 */
class SafeStarsInteractor(
    private val safeStarsRepository: SafeStarsRepository,
    private val schedulersProvider: SchedulersProvider
) {

    fun resolveBuyRedirect(params: SafeStarsBuyParams): Observable<*> {
        return safeStarsRepository.resolveBuyRedirect(params)
            .subscribeOn(schedulersProvider.io())
    }

    fun getOffers(): Observable<*> {
        return safeStarsRepository.getOffers()
            .subscribeOn(schedulersProvider.io())
    }

    fun getSubscriptions(): Observable<*> {
        return safeStarsRepository.getSubscriptions()
            .subscribeOn(schedulersProvider.io())
    }
}
