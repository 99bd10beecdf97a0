package com.dalsaLix.storage.domain.repository.notification

import io.reactivex.Observable

interface NotificationsRepository {

    fun issuePushAllowanceToken(): Observable<*>

    fun setPushNotificationsLanguage(language: String): Observable<*>

    /**
     * One token is sent with a list of provider names in a single call.
     */
    fun syncPushToken(token: String, providers: List<String>): Observable<*>

    /**
     * Both tokens are required, so the caller must still hold the previous token when rotating.
     */
    fun rotatePushToken(oldToken: String, newToken: String): Observable<*>

    fun registerAnonymousPush(deviceId: String): Observable<*>

}
