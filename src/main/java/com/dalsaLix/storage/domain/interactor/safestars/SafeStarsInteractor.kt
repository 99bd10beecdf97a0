/*
 * Forwards shop requests (buy redirects, offers and subscriptions) to the repository and returns
 * its Result streams unchanged apart from where subscription happens.
 */
package com.dalsaLix.storage.domain.interactor.safestars

import com.dalsaLix.storage.domain.model.safestars.SafeStarsBuyParams
import com.dalsaLix.storage.domain.repository.safestars.SafeStarsRepository
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider

import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.safestars.ShopOffer
import com.dalsaLix.storage.domain.model.safestars.ShopRedirect
import com.dalsaLix.storage.domain.model.safestars.ShopSubscription
import io.reactivex.Observable

/**
 * All calls only subscribe on the io scheduler.
 */
class SafeStarsInteractor(
    private val safeStarsRepository: SafeStarsRepository,
    private val schedulersProvider: SchedulersProvider
) {

    /**
     * The buy parameters reach the repository as given and are not checked here, so the redirect
     * Result reflects only the repository's handling.
     */
    fun resolveBuyRedirect(params: SafeStarsBuyParams): Observable<Result<ShopRedirect>> {
        return safeStarsRepository.resolveBuyRedirect(params)
            .subscribeOn(schedulersProvider.io())
    }

    /**
     * Offers and subscriptions each come back as one Result wrapping the full list.
     */
    fun getOffers(): Observable<Result<List<ShopOffer>>> {
        return safeStarsRepository.getOffers()
            .subscribeOn(schedulersProvider.io())
    }

    fun getSubscriptions(): Observable<Result<List<ShopSubscription>>> {
        return safeStarsRepository.getSubscriptions()
            .subscribeOn(schedulersProvider.io())
    }
}
