/*
 * Declares the push notification endpoints: issuing an allowance token, registering anonymously,
 * rotating and synchronizing the push token, and setting its language. Apart from the token issue,
 * each call reads its data as a raw JsonElement, so callers get no typed payload.
 */
package com.dalsaLix.storage.data.network.api.own

import com.dalsaLix.storage.data.network.model.request.notification.PushTokenLanguageRequest
import com.dalsaLix.storage.data.network.model.request.notification.RegisterAnonymousPushRequest
import com.dalsaLix.storage.data.network.model.request.notification.RotatePushTokenRequest
import com.dalsaLix.storage.data.network.model.request.notification.SyncPushTokenRequest
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.network.model.response.notification.IssuePushAllowanceTokenResponse
import io.reactivex.Observable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.POST

interface NotificationsApi {
    /**
     * The body defaults to an empty JSON object, so callers may call it with no arguments. Only
     * this call returns a typed response.
     */
    @POST("issuePushAllowanceToken")
    fun issuePushAllowanceToken(@Body request: JsonObject = JsonObject(emptyMap())): Observable<ApiBaseResponse<IssuePushAllowanceTokenResponse>>

    /**
     * Sits under the push path, while the rest are under notification; each takes its own request
     * type.
     */
    @POST("push/registerAnonymous")
    fun registerAnonymousPush(@Body request: RegisterAnonymousPushRequest): Observable<ApiBaseResponse<JsonElement>>

    @POST("notification/rotatePushToken")
    fun rotatePushToken(@Body request: RotatePushTokenRequest): Observable<ApiBaseResponse<JsonElement>>

    @POST("notification/setLanguage")
    fun sendLanguage(@Body request: PushTokenLanguageRequest): Observable<ApiBaseResponse<JsonElement>>

    /**
     * A separate call from rotatePushToken, with its own request type and path.
     */
    @POST("notification/synchronizePushToken")
    fun syncPushToken(@Body request: SyncPushTokenRequest): Observable<ApiBaseResponse<JsonElement>>
}
