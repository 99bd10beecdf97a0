/*
 * Gets session tokens from the backend, either issued from inline data or renewed by a refresh
 * request.
 */
package com.dalsaLix.storage.data.network.api.own

import com.dalsaLix.storage.data.network.model.request.auth.RefreshTokenRequest
import com.dalsaLix.storage.data.network.model.request.auth.SessionTokensByInlineRequest
import com.dalsaLix.storage.data.network.model.response.auth.SessionTokensResponse
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.POST

interface AuthApi {
    @POST("auth/issueTokens")
    fun getAuthTokensByInlineData(@Body request: SessionTokensByInlineRequest): Observable<ApiBaseResponse<SessionTokensResponse>>

    /**
     * Returns the same SessionTokensResponse as issuing, so callers can store the result the same
     * way.
     */
    @POST("auth/refreshTokens")
    fun refreshToken(@Body request: RefreshTokenRequest): Observable<ApiBaseResponse<SessionTokensResponse>>
}
