/*
 * Declares the single Retrofit POST that submits an alive report and returns an Observable of the
 * wrapped empty result.
 */
package com.dalsaLix.storage.data.network.api.own

import com.dalsaLix.storage.data.network.model.request.alive.SubmitAliveRequest
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.POST

interface AliveApi {
    @POST("submitAlive")
    fun submitAlive(@Body request: SubmitAliveRequest): Observable<ApiBaseResponse<Unit>>
}
