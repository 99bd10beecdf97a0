package com.dalsaLix.storage.domain.repository.notification

import com.dalsaLix.storage.domain.model.Empty
import com.dalsaLix.storage.domain.model.Result
import io.reactivex.Observable

interface NotificationsRepository {

    fun issuePushAllowanceToken(): Observable<Result<String>>

    fun setPushNotificationsLanguage(languageCode: String): Observable<Result<Empty>>

    /**
     * One token is sent with the list of accounts in a single call.
     */
    fun syncPushToken(token: String, accounts: List<String>): Observable<Result<Boolean>>

    /**
     * Both tokens are required, so the caller must still hold the previous token when rotating.
     */
    fun rotatePushToken(oldToken: String, newToken: String): Observable<Result<Empty>>

    fun registerAnonymousPush(token: String): Observable<Result<Empty>>

}
