/*
 * Asks the backend whether an update exists for the given app version, which it sends as a query
 * parameter.
 */
package com.dalsaLix.storage.data.network.api.app_update

import com.dalsaLix.storage.data.network.model.response.app_update.AppUpdateResponse
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

interface AppUpdateApi {
    @GET("checkAppUpdate")
    fun checkAppUpdate(@Query("appVersion") appVersion: String): Observable<AppUpdateResponse>
}
