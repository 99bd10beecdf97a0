/*
 * Declares one Retrofit POST that sends a CheckImeUserRequest body to checkImeUser.
 */
package com.dalsaLix.storage.data.network.api.own

import com.dalsaLix.storage.data.network.model.request.ime_user.CheckImeUserRequest
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.network.model.response.ime_user.CheckImeUserResponse
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.POST

interface ImeUserApi {

    /**
     * The result arrives wrapped in ApiBaseResponse, and each subscription to the Observable
     * issues a new request.
     */
    @POST("checkImeUser")
    fun checkImeUser(@Body request: CheckImeUserRequest): Observable<ApiBaseResponse<CheckImeUserResponse>>
}
