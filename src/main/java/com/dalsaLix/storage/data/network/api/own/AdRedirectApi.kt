package com.dalsaLix.storage.data.network.api.own

import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Url

/** Requests an ad's tracked click URL without following its redirect, so the Location can be read. */
interface AdRedirectApi {
    @GET
    fun resolveRedirect(@Url url: String): Observable<Response<ResponseBody>>
}
