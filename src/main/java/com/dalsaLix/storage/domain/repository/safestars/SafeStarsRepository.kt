/*
 * Lists shop offers and subscriptions, and turns a SafeStarsBuyParams request into a ShopRedirect,
 * each as an Observable of Result. The buy step returns a redirect and not a purchase record.
 */
package com.dalsaLix.storage.domain.repository.safestars

import com.dalsaLix.storage.domain.model.safestars.SafeStarsBuyParams

import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.safestars.ShopOffer
import com.dalsaLix.storage.domain.model.safestars.ShopRedirect
import com.dalsaLix.storage.domain.model.safestars.ShopSubscription
import io.reactivex.Observable

interface SafeStarsRepository {

    fun getOffers(): Observable<Result<List<ShopOffer>>>

    fun getSubscriptions(): Observable<Result<List<ShopSubscription>>>

    fun resolveBuyRedirect(requestBody: SafeStarsBuyParams): Observable<Result<ShopRedirect>>

}
