/*
 * Asks the backend to create an integrity challenge and returns it inside the ApiBaseResponse
 * wrapper.
 */
package com.dalsaLix.storage.data.network.api.own

import com.dalsaLix.storage.data.network.model.request.integrity.ChallengeRequest
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.network.model.response.integrity.ChallengeResponse
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.POST

interface SafeIntegrityApi {
    @POST("integrity/createChallenge")
    fun createChallenge(@Body request: ChallengeRequest): Observable<ApiBaseResponse<ChallengeResponse>>
}
