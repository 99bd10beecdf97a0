/*
 * Fetches remote configuration with a GET whose only input is a time zone header.
 */
package com.dalsaLix.storage.data.network.api.own

import com.dalsaLix.storage.data.network.model.response.config.OwnRemoteConfigResponse
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Header

interface OwnRemoteConfigApi {

    /**
     * The time zone string goes in the X-Timezone header, and the response is not wrapped in
     * ApiBaseResponse.
     */
    @GET("android/params")
    fun getRemoteConfig(@Header("X-Timezone") timeZone: String): Observable<OwnRemoteConfigResponse>
}
