package com.dalsaLix.storage.data.network.interceptor

import android.os.Build
import com.dalsaLix.storage.data.utils.system.UserAgentProvider
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.manager.auth.AuthManager
import java.util.TimeZone
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * Interceptor that adds the access token and metadata headers to HTTP requests.
 *
 * ## Features:
 * - Adds Bearer token authentication when a token is available
 * - Includes device metadata (ID, language, version, OS)
 * - Adds Telegram-specific headers (country, premium status)
 *
 * ## Request Headers Added:
 * - `Authorization: Bearer <token>` - Access token (only when non-empty)
 * - `X-Device-Id: <device_id>` - Unique device identifier
 * - `accept-language: <lang>` - Current app language
 * - `x-app-version: <version>` - App version
 * - `x-device-operating-system-version: <os_version>` - Android version
 * - `x-device-operating-system: ANDROID` - Platform identifier
 * - `X-Timezone: <timezone>` - Device timezone
 * - `X-Web-User-Agent: <user_agent>` - Web user agent (removed when not available)
 * - `x-country-code: <iso_code>` - Account country, or a fallback based on the language
 * - `X-Tg-Premium: 0|1` - Premium status (auth endpoints only)
 *
 * ## Auth Endpoints:
 * - auth/refreshTokens
 * - auth/issueTokens
 * - authenticateInline
 *
 * For these paths the interceptor does not wait for a session when no token is stored.
 *
 * @property authManager Manages authentication tokens and user sessions
 * @property telegramGateway Provides Telegram account and language information
 * @property userAgentProvider Provides custom user-agent strings
 *
 * @see AuthManager for token management
 * @see TelegramGateway for Telegram integration
 */
class MetadataInterceptor(
    private val authManager: AuthManager,
    private val telegramGateway: TelegramGateway,
    private val userAgentProvider: UserAgentProvider
) : Interceptor {

    /**
     * Intercepts HTTP requests and adds authentication and metadata headers.
     *
     * Process:
     * 1. Check if this is an auth endpoint (token issuance/refresh)
     * 2. Resolve the access token (waiting for the session if needed)
     * 3. Build request with required headers
     * 4. Proceed with the modified request
     *
     * @param chain The interceptor chain containing the original request
     * @return The response from the server
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        // Computed before the token lookup because auth endpoints return without waiting for a
        // session. Matching is by path suffix, so "/v1/auth/issueTokens" counts as an auth
        // endpoint.
        val isAuthEndpoint = isAuthEndpoint(chain.request())
        val accessToken = resolveToken(isAuthEndpoint)

        // Read once so that the null check and the header value come from the same call.
        val webUserAgent = userAgentProvider.getUserAgent()

        val request = chain.request()
            .newBuilder()
            .header("X-Device-Id", telegramGateway.deviceId)
            .header("accept-language", telegramGateway.getCurrentLanguage())
            .header("x-app-version", telegramGateway.getAppVersionName())
            .header("x-device-operating-system-version", Build.VERSION.RELEASE ?: "")
            .header("x-device-operating-system", "ANDROID")
            .header("X-Timezone", TimeZone.getDefault().id)
            .apply {
                // header() replaces any value already on the incoming request, and removeHeader
                // drops a caller-supplied value, so without a user agent none is forwarded.
                if (webUserAgent != null) {
                    header("X-Web-User-Agent", webUserAgent)
                } else {
                    removeHeader("X-Web-User-Agent")
                }
            }
            .header(
                "x-country-code",
                telegramGateway.getCurrentAccountCountryIsoCode()?.takeIf { it.isNotEmpty() }
                    ?: getFallbackCountryIsoCode()
            )
            .apply {
                // Only auth endpoints get X-Tg-Premium; on other requests any value set by the
                // caller passes through unchanged.
                if (isAuthEndpoint) {
                    header("X-Tg-Premium", if (telegramGateway.isTelegramPremium()) "1" else "0")
                }
            }
            .apply {
                // With an empty token no Authorization header is set, so an Authorization header
                // already on the incoming request is kept as is.
                if (accessToken.isNotEmpty()) {
                    header("Authorization", formatAuthToken(accessToken))
                }
            }
            .build()

        val response = chain.proceed(request)
        return response
    }

    /**
     * Resolves the access token for the request.
     *
     * - If a token is stored: Returns it
     * - For auth endpoints: Returns an empty string
     * - For other endpoints:
     *   - If account logged in: Waits for the session, then gets the token
     *   - If not logged in: Returns empty string
     *
     * @param isAuth True if this is an authentication endpoint
     * @return The access token, or empty string if not available
     */
    private fun resolveToken(isAuth: Boolean): String {
        // A null and an empty stored token are treated the same.
        val existing = authManager.getAccessToken().orEmpty()
        if (existing.isNotEmpty()) return existing
        // Auth endpoints and a selected account id of 0 never wait and return the empty token.
        if (isAuth || telegramGateway.getSelectedAccountId() == 0L) {
            return existing
        }

        // Blocks the calling OkHttp thread. The token is read again afterwards and may still be
        // empty, in which case the request goes out without Authorization.
        authManager.awaitSession(5_000, 20_000)
        return authManager.getAccessToken().orEmpty()
    }

    /**
     * Returns a fallback country ISO code based on the current language.
     *
     * @return "ru" for Russian, "us" for all other languages
     */
    private fun getFallbackCountryIsoCode(): String {
        // Exact comparison: "ru" gives "ru", while "ru-RU" or "uk" give "us".
        return if (telegramGateway.getCurrentLanguage() == "ru") "ru" else "us"
    }

    companion object {
        /**
         * Authentication endpoints, used for obtaining/refreshing tokens.
         */
        private val AUTH_ENDPOINTS = listOf(
            "auth/refreshTokens",
            "auth/issueTokens",
            "authenticateInline",
        )

        /**
         * Formats a token into the Authorization header value.
         *
         * @param token The access token
         * @return Formatted header value: "Bearer <token>"
         */
        fun formatAuthToken(token: String): String {
            return "Bearer $token"
        }

        /**
         * Extracts the auth token from an Authorization header.
         *
         * @param request The HTTP request
         * @return The raw token string (without "Bearer" prefix), or null if not present
         */
        internal fun sentAuthToken(request: Request): String? {
            // "Bearer abc" yields "abc", and "Bearer " yields null. A value without the prefix is
            // returned unchanged.
            return request.header("Authorization")
                ?.removePrefix("Bearer ")
                ?.takeIf { it.isNotEmpty() }
        }

        /**
         * Checks if the request is to an authentication endpoint.
         *
         * @param request The HTTP request
         * @return True if the request path matches any auth endpoint
         */
        internal fun isAuthEndpoint(request: Request) =
            AUTH_ENDPOINTS.any(request.url.encodedPath::endsWith)
    }
}
