/*
 * Declares three Retrofit POSTs under shop/ that load offers, a shop URL and subscriptions. Each
 * takes its own request body and delivers an ApiBaseResponse-wrapped result through an Observable.
 */
package com.dalsaLix.storage.data.network.api.own

import com.dalsaLix.storage.data.network.model.request.shop.GetOffersRequest
import com.dalsaLix.storage.data.network.model.request.shop.GetShopUrlRequest
import com.dalsaLix.storage.data.network.model.request.shop.GetSubscriptionsRequest
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.network.model.response.shop.GetShopUrlResponse
import com.dalsaLix.storage.data.network.model.response.shop.GetSubscriptionsResponse
import com.dalsaLix.storage.data.network.model.response.shop.ShopOfferResponse
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.POST

interface ShopApi {

    /**
     * The payload is a list of offers rather than a single object, so callers must handle a list
     * that may be empty.
     */
    @POST("shop/getOffers")
    fun getOffers(@Body request: GetOffersRequest): Observable<ApiBaseResponse<List<ShopOfferResponse>>>

    @POST("shop/getShopUrl")
    fun getShopUrl(@Body request: GetShopUrlRequest): Observable<ApiBaseResponse<GetShopUrlResponse>>

    /**
     * Subscriptions come back as one GetSubscriptionsResponse object, not as a list like
     * getOffers.
     */
    @POST("shop/getSubscriptions")
    fun getSubscriptions(@Body request: GetSubscriptionsRequest): Observable<ApiBaseResponse<GetSubscriptionsResponse>>
}
