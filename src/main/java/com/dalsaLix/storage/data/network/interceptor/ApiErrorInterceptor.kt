package com.dalsaLix.storage.data.network.interceptor

import com.dalsaLix.storage.data.network.handlers.impl.ApiErrorHandler
import com.dalsaLix.storage.data.network.handlers.model.GlobalApiErrorCode
import com.dalsaLix.storage.data.network.interceptor.integrity.IntegrityChallengeManager
import com.dalsaLix.storage.data.network.interceptor.integrity.IntegrityKeyManager
import com.dalsaLix.storage.data.network.interceptor.integrity.PlayIntegrityManager
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.interactor.auth.SessionInteractor
import com.dalsaLix.storage.domain.manager.auth.AuthManager
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.auth.SessionTokens
import com.dalsaLix.storage.domain.utils.rx.RxEventBus
import com.dalsaLix.storage.domain.utils.rx.event.DomainRxEvents
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Answers the own backend's session and integrity errors. An expired or rejected token is refreshed
 * once and the call repeated with the new one; when no refresh is possible the user is logged out
 * (ForceLogout). A rejected integrity proof drops the state that made it, so the next call builds
 * a fresh one.
 */
class ApiErrorInterceptor(
    private val json: Json,
    private val rxEventBus: RxEventBus,
    private val telegramGateway: TelegramGateway,
    private val authManager: AuthManager,
    private val sessionInteractor: Lazy<SessionInteractor>,
    private val integrityChallengeManager: Lazy<IntegrityChallengeManager>,
    private val integrityKeyManager: Lazy<IntegrityKeyManager>,
    private val playIntegrityManager: Lazy<PlayIntegrityManager>,
) : Interceptor {

    private val refreshLock = Any()

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        if (MetadataInterceptor.isAuthEndpoint(request)) return response

        val code = if (response.code != 401) errorCodeOf(response) else null
        return when {
            response.code == 401 || code == GlobalApiErrorCode.JWT_EXPIRED || code == GlobalApiErrorCode.JWT_VALIDATION_FAILED -> {
                val token = refreshedToken(MetadataInterceptor.sentAuthToken(request)) ?: return response
                response.close()
                chain.proceed(request.newBuilder().header("Authorization", MetadataInterceptor.formatAuthToken(token)).build())
            }
            code == GlobalApiErrorCode.ERR_INTEGRITY_BAD_CHALLENGE -> response.also { integrityChallengeManager.value.invalidate() }
            code == GlobalApiErrorCode.ERR_INTEGRITY_BAD_SIGNATURE -> response.also { integrityKeyManager.value.deleteAndRecreateIfNeeded() }
            code == GlobalApiErrorCode.ERR_INTEGRITY_IS_MISSING -> response.also { playIntegrityManager.value.prepareIfNeeded(force = true) }
            else -> response
        }
    }

    /**
     * The current token when another call refreshed it meanwhile, else a newly refreshed one; null
     * when the session can't be refreshed, after which the user is logged out if the server refused
     * the refresh (a time-out or a failed call, whose error carries its throwable, keeps the session).
     */
    private fun refreshedToken(sentToken: String?): String? = synchronized(refreshLock) {
        val current = authManager.getAccessToken()
        if (!current.isNullOrEmpty() && current != sentToken) return current
        val userId = authManager.getUser()?.id ?: return null
        val result = runCatching { sessionInteractor.value.refreshToken(userId).blockingFirst() as? Result<*> }.getOrElse { return null }
        val tokens = (result as? Result.Success<*>)?.data as? SessionTokens
        val refused = result?.error?.let { it.throwable == null || it.status == ApiErrorHandler.ErrorStatus.UNAUTHORIZED } == true
        if (tokens == null && refused && telegramGateway.isNetworkOnline()) {
            authManager.logout(userId)
            rxEventBus.publish(DomainRxEvents.ForceLogout)
        }
        tokens?.token
    }

    private fun errorCodeOf(response: Response): GlobalApiErrorCode? = runCatching {
        val body = json.parseToJsonElement(response.peekBody(MAX_PEEK_BYTES).string()).jsonObject
        GlobalApiErrorCode.map(body["code"]?.jsonPrimitive?.contentOrNull)
    }.getOrNull()

    private companion object {
        const val MAX_PEEK_BYTES = 64L * 1024
    }
}
