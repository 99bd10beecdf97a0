/*
 * Obtains and renews session tokens through the auth API and stores them in AuthManager under the
 * user id. Both token calls decode the response payload into SessionTokensResponse, map it to
 * SessionTokens, save it with setSession and emit a success Result. An unsuccessful response, a
 * missing payload or a failed decode becomes an error through FirebaseFunctionsErrorHandler. A
 * failed request or a thrown exception becomes an error through ApiErrorHandler. refreshToken
 * reads the refresh token left by an earlier setSession for the same user id.
 */
package com.dalsaLix.storage.data.repository.auth

import com.dalsaLix.storage.data.mapper.auth.mapToDomain
import com.dalsaLix.storage.data.network.api.own.AuthApi
import com.dalsaLix.storage.data.network.handlers.impl.ApiErrorHandler
import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.request.auth.RefreshTokenRequest
import com.dalsaLix.storage.data.network.model.request.auth.SessionTokensByInlineRequest
import com.dalsaLix.storage.data.network.model.response.auth.SessionTokensResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.manager.auth.AuthManager
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.auth.SessionTokens
import com.dalsaLix.storage.domain.model.auth.UserData
import com.dalsaLix.storage.domain.repository.auth.SessionRepository
import com.dalsaLix.storage.domain.utils.extensions.timberErr

import io.reactivex.Observable

import kotlinx.serialization.builtins.nullable

class SessionRepositoryImpl(
    private val authApi: AuthApi,
    private val errorHandler: ApiErrorHandler,
    val authManager: AuthManager,
    private val firebaseErrorHandler: FirebaseFunctionsErrorHandler,
) : SessionRepository {

    /**
     * The user id goes to the server as a string in inlineData and is also the key for storing the
     * returned session.
     */
    override fun loginByInline(uuid: String, userId: Long): Observable<Result<SessionTokens>> {
        return authApi.getAuthTokensByInlineData(
            SessionTokensByInlineRequest(envId = uuid, inlineData = userId.toString())
        ).map { response ->
            val globalJson = JsonHelper.globalJson
            // A failed decode is logged and treated like a missing payload
            val tokensResponse = try {
                // Decoding uses the nullable serializer, so a payload that is JSON null decodes to
                // null and takes the error branch instead of throwing.
                if (response.isSuccess) {
                    response.payload?.let { payload ->
                        globalJson.decodeFromJsonElement(SessionTokensResponse.serializer().nullable, payload)
                    }
                } else {
                    null
                }
            } catch (e: Exception) {
                e.timberErr()
                null
            }
            if (tokensResponse != null) {
                val sessionTokens = tokensResponse.mapToDomain()
                // The session is stored before success is emitted, so subscribers can already read
                // it from authManager.
                authManager.setSession(userId, sessionTokens)
                Result.success(data = sessionTokens)
            } else {
                Result.error(error = firebaseErrorHandler.handleError(response))
            }
        }.onErrorReturn { error -> Result.error(error = errorHandler.handleError(error)) }
    }

    /**
     * With no stored session for userId, the request carries an empty refresh token, and the reply
     * goes through the same decode and error path as a login.
     */
    override fun refreshToken(userId: Long): Observable<Result<SessionTokens>> =
        authApi.refreshToken(
            RefreshTokenRequest(
                refreshToken = authManager.getSession(userId)?.refreshToken ?: ""
            )
        ).map { response ->
            val globalJson = JsonHelper.globalJson
            // A failed decode is logged and treated like a missing payload
            val tokensResponse = try {
                if (response.isSuccess) {
                    response.payload?.let { payload ->
                        globalJson.decodeFromJsonElement(SessionTokensResponse.serializer().nullable, payload)
                    }
                } else {
                    null
                }
            } catch (e: Exception) {
                e.timberErr()
                null
            }
            if (tokensResponse != null) {
                val sessionTokens = tokensResponse.mapToDomain()
                authManager.setSession(userId, sessionTokens)
                Result.success(data = sessionTokens)
            } else {
                // The request itself succeeded here, so the error is built from the whole response
                // rather than from an exception.
                Result.error(error = firebaseErrorHandler.handleError(response))
            }
        }.onErrorReturn { error -> Result.error(error = errorHandler.handleError(error)) }

    override fun getCurrentAccount(): UserData? = authManager.getUser()
}
