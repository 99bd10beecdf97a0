/*
 * Persists auth session tokens through PreferenceHelper, reads the user id from the access token's
 * "uid" claim, and lets callers block until a session exists. setAuthInProgress marks the start of
 * an authorization, and setSession saves tokens; both wake any thread waiting on sessionLock.
 * awaitSession sleeps on that lock and re-checks until a token appears, no authorization is
 * running, or a deadline passes. authStartedAtNs is read and written only under sessionLock.
 */
package com.dalsaLix.storage.data.manager.auth

import com.dalsaLix.storage.data.utils.system.JwtHelper
import com.dalsaLix.storage.domain.manager.auth.AuthManager
import com.dalsaLix.storage.domain.model.auth.SessionTokens
import com.dalsaLix.storage.domain.model.auth.UserData
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import java.util.concurrent.TimeUnit

class AuthManagerImpl(
    private val preferenceHelper: PreferenceHelper,
): AuthManager {

    companion object {
        private const val USER_ID_CLAIM_KEY = "uid"
    }

    private val sessionLock = Object()
    private var authStartedAtNs: Long? = null

    /**
     * A stored refresh token alone is enough to count as authorized, even with no access token.
     */
    override fun isAuthorized(): Boolean {
        val token = getAccessToken()
        if (!token.isNullOrEmpty()) return true
        val refreshToken = getRefreshToken()
        if (refreshToken.isNullOrEmpty()) return false
        return true
    }

    override fun getUser(): UserData? {
        return getAccessToken()?.takeIf { it.isNotEmpty() }?.let { token ->
            getUserId(token)?.let { id -> UserData(id) }
        }
    }

    /**
     * Any parse or claim-reading exception yields null instead of propagating.
     */
    override fun getUserId(token: String): Long? {
        return try {
            with(JwtHelper) { parse(token).payload.longClaim(USER_ID_CLAIM_KEY) }
        } catch (ignored: Exception) {
            null
        }
    }

    override fun getAccessToken(): String? {
        return preferenceHelper.getAuthSession()?.token
    }

    fun getRefreshToken(): String? {
        return preferenceHelper.getAuthSession()?.refreshToken
    }

    /**
     * Waits until an access token is available, but only while an authorization is in progress.
     * Gives up at whichever comes first: [timeoutMs] from now or [authTimeoutMs] after the
     * authorization started.
     */
    override fun awaitSession(timeoutMs: Long, authTimeoutMs: Long): Boolean {
        // Fast path that avoids taking the lock when a token is already stored.
        if (!getAccessToken().isNullOrEmpty()) return true

        val deadlineNs = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        synchronized(sessionLock) {
            while (true) {
                if (!getAccessToken().isNullOrEmpty()) return true

                // Also ends the wait when setAuthInProgress(false) clears the start time and wakes
                // this thread.
                val startedAt = authStartedAtNs ?: return false
                // Example: with timeoutMs 5000, and an authorization that started 2000 ms ago with
                // authTimeoutMs 3000, the remaining wait is about 1000 ms.
                val remainingNs = minOf(
                    deadlineNs,
                    startedAt + TimeUnit.MILLISECONDS.toNanos(authTimeoutMs)
                ) - System.nanoTime()
                if (remainingNs <= 0L) return false

                try {
                    // The +1 keeps a sub-millisecond remainder from becoming wait(0), which would
                    // block with no timeout.
                    sessionLock.wait(TimeUnit.NANOSECONDS.toMillis(remainingNs) + 1L)
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return false
                }
            }
        }
    }

    override fun setAuthInProgress(inProgress: Boolean) {
        synchronized(sessionLock) {
            // Calling it again with true restarts the authorization timeout.
            authStartedAtNs = if (inProgress) System.nanoTime() else null
            sessionLock.notifyAll()
        }
    }

    override fun setSession(session: SessionTokens) {
        // Saved before notifying, so woken waiters find the token on their re-check.
        preferenceHelper.setAuthSession(session)
        synchronized(sessionLock) {
            sessionLock.notifyAll()
        }
    }

    override fun logout() {
        preferenceHelper.setAuthSession(null)
    }

    override fun getSession(userId: Long): SessionTokens? {
        return preferenceHelper.getAuthSession(userId)
    }

    override fun setSession(userId: Long, session: SessionTokens) {
        // Waiters wake here too, but they return true only if the current session from
        // getAccessToken has a token.
        preferenceHelper.setAuthSession(userId, session)
        synchronized(sessionLock) {
            sessionLock.notifyAll()
        }
    }

    override fun logout(userId: Long) {
        preferenceHelper.setAuthSession(userId, null)
    }
}
