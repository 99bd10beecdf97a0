/*
 * Wraps the notification calls of NotificationsApi and turns each reply into a domain Result
 * carried by an RxJava Observable. Each method builds a request and calls the API. In map it
 * decodes the reply payload with the shared JsonHelper.globalJson only when the reply reports
 * success, then emits a success Result or passes the reply to FirebaseFunctionsErrorHandler.
 * Errors that reach the stream, from the call itself or thrown inside map, are caught by
 * onErrorReturn and converted by ApiErrorHandler, so subscribers receive an error Result as a
 * value instead of an onError termination. Only setPushNotificationsLanguage reads shared state,
 * the stored push token in PreferenceHelper.
 */
package com.dalsaLix.storage.data.repository.notification

import com.dalsaLix.storage.data.network.api.own.NotificationsApi
import com.dalsaLix.storage.data.network.handlers.impl.ApiErrorHandler
import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.request.notification.PushTokenLanguageRequest
import com.dalsaLix.storage.data.network.model.request.notification.RegisterAnonymousPushRequest
import com.dalsaLix.storage.data.network.model.request.notification.RotatePushTokenRequest
import com.dalsaLix.storage.data.network.model.request.notification.SyncPushTokenRequest
import com.dalsaLix.storage.data.network.model.response.notification.IssuePushAllowanceTokenResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Empty
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.repository.notification.NotificationsRepository
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import com.dalsaLix.storage.domain.utils.extensions.timberErr

import io.reactivex.Observable

import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Keeps no state of its own; the two error handlers split the work, one building errors from a
 * received reply and the other from a thrown exception.
 */
class NotificationsRepositoryImpl(
    private val notificationApi: NotificationsApi,
    private val preferenceHelper: PreferenceHelper,
    private val firebaseErrorHandler: FirebaseFunctionsErrorHandler,
    private val errorHandler: ApiErrorHandler
) : NotificationsRepository {

    override fun issuePushAllowanceToken(): Observable<Result<String>> {
        // Emits the token field of the decoded reply. A reply with isSuccess true but no payload,
        // or with a payload that decodes to null, still takes the error branch, so success needs
        // both the flag and a decodable body.
        return notificationApi.issuePushAllowanceToken()
            .map { response ->
                val globalJson = JsonHelper.globalJson
                // Payload is decoded only for successful responses; decoding errors are logged and treated as failure
                val result = try {
                    if (response.isSuccess) {
                        response.payload?.let {
                            globalJson.decodeFromJsonElement<IssuePushAllowanceTokenResponse?>(it)
                        }
                    } else {
                        null
                    }
                } catch (e: Exception) {
                    // Catching here means a malformed payload is reported by the Firebase handler
                    // from the original reply rather than as a stream error.
                    e.timberErr()
                    null
                }
                if (result != null) {
                    Result.success(result.token)
                } else {
                    Result.error(firebaseErrorHandler.handleError(response))
                }
            }
            .onErrorReturn {
                // Reached when the call itself fails and for anything thrown in the map above,
                // including an exception from firebaseErrorHandler.handleError.
                Result.error(errorHandler.handleError(it))
            }
    }

    /**
     * The token argument is sent as the uid field of the request. The Unit? decode serves only as
     * a check: the decoded value is discarded and Empty is returned once the payload is present
     * and decodes without throwing to a non-null value.
     */
    override fun registerAnonymousPush(token: String): Observable<Result<Empty>> {
        return notificationApi.registerAnonymousPush(
            request = RegisterAnonymousPushRequest(
                uid = token
            )
        )
            .map { response ->
                val globalJson = JsonHelper.globalJson
                val payload = try {
                    if (response.isSuccess) {
                        response.payload?.let {
                            globalJson.decodeFromJsonElement<Unit?>(it)
                        }
                    } else {
                        null
                    }
                } catch (e: Exception) {
                    e.timberErr()
                    null
                }
                // Example: a reply with isSuccess false yields null before any decoding, so the
                // error is built from that reply by the Firebase handler.
                return@map if (payload != null) {
                    Result.success(Empty)
                } else {
                    Result.error(firebaseErrorHandler.handleError(response))
                }
            }
            .onErrorReturn {
                Result.error(errorHandler.handleError(it))
            }
    }

    /**
     * Sends the old and new token in one request; the outcome carries no data beyond success or
     * error and is judged exactly as in registerAnonymousPush.
     */
    override fun rotatePushToken(
        oldToken: String,
        newToken: String
    ): Observable<Result<Empty>> {
        return notificationApi.rotatePushToken(
            request = RotatePushTokenRequest(
                oldPushToken = oldToken,
                newPushToken = newToken
            )
        )
            .map { response ->
                val globalJson = JsonHelper.globalJson
                val payload = try {
                    if (response.isSuccess) {
                        response.payload?.let {
                            globalJson.decodeFromJsonElement<Unit?>(it)
                        }
                    } else {
                        null
                    }
                } catch (e: Exception) {
                    e.timberErr()
                    null
                }
                return@map if (payload != null) {
                    Result.success(Empty)
                } else {
                    Result.error(firebaseErrorHandler.handleError(response))
                }
            }
            .onErrorReturn {
                Result.error(errorHandler.handleError(it))
            }
    }

    override fun setPushNotificationsLanguage(languageCode: String): Observable<Result<Empty>> {
        // The push token is read from PreferenceHelper when this method is called and the request
        // is built, not when the Observable is subscribed, so it has to be stored before the call
        // to be sent.
        return notificationApi.sendLanguage(
            request = PushTokenLanguageRequest(
                pushToken = preferenceHelper.pushToken,
                language = languageCode
            ),
        ).map { response ->
            val globalJson = JsonHelper.globalJson
            val payload = try {
                if (response.isSuccess) {
                    response.payload?.let {
                        globalJson.decodeFromJsonElement<Unit?>(it)
                    }
                } else {
                    null
                }
            } catch (e: Exception) {
                e.timberErr()
                null
            }
            return@map if (payload != null) {
                Result.success(Empty)
            } else {
                Result.error(firebaseErrorHandler.handleError(response))
            }
        }.onErrorReturn {
            Result.error(errorHandler.handleError(it))
        }
    }

    /**
     * Success always maps to true; a failed sync arrives only as an error Result, never as false.
     */
    override fun syncPushToken(token: String, accounts: List<String>): Observable<Result<Boolean>> {
        return notificationApi.syncPushToken(
            request = SyncPushTokenRequest(
                token = token,
                accounts = accounts
            )
        )
            .map { response ->
                val globalJson = JsonHelper.globalJson
                val payload = try {
                    if (response.isSuccess) {
                        response.payload?.let {
                            globalJson.decodeFromJsonElement<Unit?>(it)
                        }
                    } else {
                        null
                    }
                } catch (e: Exception) {
                    e.timberErr()
                    null
                }
                return@map if (payload != null) {
                    Result.success(true)
                } else {
                    Result.error(firebaseErrorHandler.handleError(response))
                }
            }
            .onErrorReturn {
                Result.error(errorHandler.handleError(it))
            }
    }
}
