package com.dalsaLix.storage.domain.repository.auth

import com.dalsaLix.storage.domain.model.auth.UserData

import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.auth.SessionTokens
import io.reactivex.Observable

interface SessionRepository {

    /**
     * Returns null when there is no current account, so callers must handle that case before using
     * the result.
     */
    fun getCurrentAccount(): UserData?

    fun loginByInline(uuid: String, userId: Long): Observable<Result<SessionTokens>>

    /**
     * The refresh is keyed only by userId. The caller picks which account's token is renewed.
     */
    fun refreshToken(userId: Long): Observable<Result<SessionTokens>>

}
