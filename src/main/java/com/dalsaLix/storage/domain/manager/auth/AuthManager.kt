/*
 * Declares access to backend sessions: the current user, tokens, auth progress, and sessions
 * stored per user id.
 */
package com.dalsaLix.storage.domain.manager.auth

import com.dalsaLix.storage.domain.model.auth.SessionTokens
import com.dalsaLix.storage.domain.model.auth.UserData

/**
 * Keeps the backend session (JWT pair) of each Telegram account.
 */
interface AuthManager {
    fun isAuthorized(): Boolean

    fun getUser(): UserData?

    fun getUserId(token: String): Long?

    fun getAccessToken(): String?

    fun awaitSession(timeoutMs: Long, authTimeoutMs: Long): Boolean

    fun setAuthInProgress(inProgress: Boolean)

    fun setSession(session: SessionTokens)

    /**
     * setSession and logout each have a form with a userId and a form without one.
     */
    fun logout()

    fun getSession(userId: Long): SessionTokens?

    fun setSession(userId: Long, session: SessionTokens)

    fun logout(userId: Long)
}
