package com.dalsaLix.storage.domain.repository.safestars

import com.dalsaLix.storage.domain.model.safestars.SafeStarsBuyParams

import io.reactivex.Observable

interface SafeStarsRepository {

    fun getOffers(): Observable<*>

    fun getSubscriptions(): Observable<*>

    /**
     * Takes the whole SafeStarsBuyParams object as the request body.
     */
    fun resolveBuyRedirect(requestBody: SafeStarsBuyParams): Observable<*>

}
