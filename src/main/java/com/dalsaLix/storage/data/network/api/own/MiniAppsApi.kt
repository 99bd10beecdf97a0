package com.dalsaLix.storage.data.network.api.own

import com.dalsaLix.storage.data.network.model.response.mini_apps.MiniAppsResponse
import io.reactivex.Observable
import retrofit2.http.GET

/** The mini-apps catalog, served whole from the mini-apps host. */
interface MiniAppsApi {
    @GET("miniapps")
    fun getMiniApps(): Observable<MiniAppsResponse>
}
