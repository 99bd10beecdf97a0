/*
 * Fetches the Android news feed. The language is passed in the accept-language header, not as a
 * parameter.
 */
package com.dalsaLix.storage.data.network.api.own

import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.network.model.response.news.NewsResponse
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Header

interface NewsApi {
    @GET("android/news")
    fun getNews(@Header("accept-language") language: String): Observable<ApiBaseResponse<NewsResponse>>
}
