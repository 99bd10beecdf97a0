package com.dalsaLix.storage.domain.repository.notification

import com.dalsaLix.storage.domain.model.Empty
import com.dalsaLix.storage.domain.model.Result
import io.reactivex.Observable

interface NotificationsRepository {

    fun issuePushAllowanceToken(): Observable<Result<String>>

    fun setPushNotificationsLanguage(language: String): Observable<Result<Empty>>

    /**
     * One token is sent with a list of provider names in a single call.
     */
    fun syncPushToken(token: String, providers: List<String>): Observable<Result<Boolean>>

    /**
     * Both tokens are required, so the caller must still hold the previous token when rotating.
     */
    fun rotatePushToken(oldToken: String, newToken: String): Observable<Result<Empty>>

    fun registerAnonymousPush(deviceId: String): Observable<Result<Empty>>

}
