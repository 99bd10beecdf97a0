package com.dalsaLix.storage.data.network.api.own

import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.HEAD
import retrofit2.http.Url

/** Asks for a short link's target; the client follows no redirects, so the Location header is read. */
interface DeepLinkApi {
    @HEAD
    fun headLocation(@Url url: String): Observable<Response<Void>>
}
