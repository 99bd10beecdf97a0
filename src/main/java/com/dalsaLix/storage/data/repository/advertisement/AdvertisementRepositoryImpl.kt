/*
 * Wraps the advertisement HTTP API so callers get each call's outcome as a Result value instead of
 * a failed stream. Most methods follow one path. They build a request object, call
 * AdvertisementApi, and then decode the response payload with JsonHelper.globalJson. A decoded
 * value becomes Result.success, while a failed response, a missing payload or a failed decode goes
 * to firebaseErrorHandler, and a stream error goes to errorHandler in onErrorReturn. Only the two
 * ad fetches have a timeout, and only uploadMediaToS3 bypasses the API to run its own blocking PUT
 * through s3HttpClient.
 */
package com.dalsaLix.storage.data.repository.advertisement

import com.dalsaLix.storage.data.mapper.advertisement.mapToApi
import com.dalsaLix.storage.data.mapper.advertisement.mapToDomain
import com.dalsaLix.storage.data.mapper.advertisement.mapToRequest
import com.dalsaLix.storage.data.network.api.own.AdvertisementApi
import com.dalsaLix.storage.data.network.handlers.impl.ApiErrorHandler
import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.request.advertisement.AdProfileEventsRequest
import com.dalsaLix.storage.data.network.model.request.advertisement.AdvertisementRequest
import com.dalsaLix.storage.data.network.model.request.advertisement.PromoteChatRequest
import com.dalsaLix.storage.data.network.model.request.advertisement.PromoteMediaRequest
import com.dalsaLix.storage.data.network.model.request.advertisement.PromoteMessageRequest
import com.dalsaLix.storage.data.network.model.request.advertisement.PromoteRequest
import com.dalsaLix.storage.data.network.model.request.advertisement.TrackClickActionCancelledRequest
import com.dalsaLix.storage.data.network.model.request.advertisement.TrackClickActionRequest
import com.dalsaLix.storage.data.network.model.request.advertisement.TrackClickActionUndoRequest
import com.dalsaLix.storage.data.network.model.request.advertisement.TrackViewRequest
import com.dalsaLix.storage.data.network.model.response.advertisement.AdvertisementResponse
import com.dalsaLix.storage.data.network.model.response.advertisement.PromoteResponse
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.advertisement.AdDeviceInfo
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.advertisement.AdProfileEvent
import com.dalsaLix.storage.domain.model.advertisement.AdvertisementClickActionData
import com.dalsaLix.storage.domain.model.advertisement.AdvertisementData
import com.dalsaLix.storage.domain.model.advertisement.PromoteChatInfo
import com.dalsaLix.storage.domain.model.advertisement.PromoteMediaInfo
import com.dalsaLix.storage.domain.model.advertisement.PromoteMessageType
import com.dalsaLix.storage.domain.model.advertisement.PromoteResult
import com.dalsaLix.storage.domain.repository.advertisement.AdvertisementRepository
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import io.reactivex.Completable
import io.reactivex.Observable
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Keeps no mutable state, since every field is a constructor dependency. Two error handlers split
 * the failures: firebaseErrorHandler gets responses that arrived but carry no usable result, and
 * errorHandler gets errors thrown through the stream, such as network failures or timeouts.
 * s3HttpClient is used by uploadMediaToS3 alone.
 */
class AdvertisementRepositoryImpl(
    private val advertisementApi: AdvertisementApi,
    private val schedulersProvider: SchedulersProvider,
    private val errorHandler: ApiErrorHandler,
    private val firebaseErrorHandler: FirebaseFunctionsErrorHandler,
    private val s3HttpClient: OkHttpClient,
) : AdvertisementRepository {

    companion object {
        /**
         * Measured in seconds and applied only to getAdvertisement and getFallbackAdvertisement.
         * If the API emits nothing within 10 seconds, timeout raises a TimeoutException, and
         * onErrorReturn turns it into Result.error through errorHandler.
         */
        private const val AD_REQUEST_TIMEOUT = 10L
    }

    /**
     * Fetches one ad for the placement. The result arrives as a Result value on the success
     * channel in every case that the map and onErrorReturn steps cover, so subscribers read the
     * Result instead of relying on onError.
     */
    override fun getAdvertisement(
        placement: AdPlacement,
        deviceInfo: AdDeviceInfo,
    ): Observable<Result<AdvertisementData>> {
        // The installation id passed to the API is the device's advertisingId. The os field is
        // fixed to "android", and the accelerometer and gyroscope readings are mapped only when
        // present, otherwise they are sent as null.
        return advertisementApi.getAd(
            installationId = deviceInfo.advertisingId,
            request = AdvertisementRequest(
                placement = placement.mapToApi(),
                deviceBrand = deviceInfo.deviceBrand,
                deviceModel = deviceInfo.deviceModel,
                deviceFamily = deviceInfo.deviceFamily,
                os = "android",
                osVersion = deviceInfo.osVersion,
                battery = deviceInfo.battery,
                isCharging = deviceInfo.isCharging,
                brightness = deviceInfo.brightness,
                timestamp = deviceInfo.openTimestamp,
                accelerometer = deviceInfo.accelerometer?.mapToRequest(),
                gyroscope = deviceInfo.gyroscope?.mapToRequest(),
            ),
        )
            .timeout(AD_REQUEST_TIMEOUT, TimeUnit.SECONDS, schedulersProvider.computation())
            .map { response ->
                val result = try {
                    // A payload is decoded only when response.isSuccess is true. The serializer is
                    // nullable, so a JSON null payload decodes to null without throwing; for
                    // example, isSuccess true with payload null gives result null and ends in the
                    // error branch below.
                    when {
                        response.isSuccess -> response.payload?.let { payload ->
                            JsonHelper.globalJson.decodeFromJsonElement(
                                AdvertisementResponse.serializer().nullable,
                                payload,
                            )
                        }
                        else -> null
                    }
                } catch (e: Exception) {
                    // A decode failure is logged and turned into null here, so a malformed payload
                    // is reported through firebaseErrorHandler with the response, not through
                    // onErrorReturn.
                    timberErr(e)
                    null
                }
                if (result != null) {
                    // now() is read at the moment each response is mapped, so the domain data
                    // carries the time of receipt, not the request's openTimestamp.
                    Result.success(result.mapToDomain(now()))
                } else {
                    // Reached for three distinct causes: an unsuccessful response, a missing or
                    // null payload, or a payload that failed to decode. The handler gets the whole
                    // response object.
                    Result.error(firebaseErrorHandler.handleError(response))
                }
            }
            .onErrorReturn { error ->
                Result.error(errorHandler.handleError(error))
            }
    }

    /**
     * Builds exactly the same AdvertisementRequest as getAdvertisement and differs only in calling
     * getFallbackAd. A change to the request fields has to be made in both builders to keep the
     * two endpoints in step.
     */
    override fun getFallbackAdvertisement(
        placement: AdPlacement,
        deviceInfo: AdDeviceInfo,
    ): Observable<Result<AdvertisementData>> {
        return advertisementApi.getFallbackAd(
            installationId = deviceInfo.advertisingId,
            request = AdvertisementRequest(
                placement = placement.mapToApi(),
                deviceBrand = deviceInfo.deviceBrand,
                deviceModel = deviceInfo.deviceModel,
                deviceFamily = deviceInfo.deviceFamily,
                os = "android",
                osVersion = deviceInfo.osVersion,
                battery = deviceInfo.battery,
                isCharging = deviceInfo.isCharging,
                brightness = deviceInfo.brightness,
                timestamp = deviceInfo.openTimestamp,
                accelerometer = deviceInfo.accelerometer?.mapToRequest(),
                gyroscope = deviceInfo.gyroscope?.mapToRequest(),
            ),
        )
            .timeout(AD_REQUEST_TIMEOUT, TimeUnit.SECONDS, schedulersProvider.computation())
            .map { response ->
                val result = try {
                    // Same decode-or-null rule as getAdvertisement: the payload is read only on
                    // success, and both a null payload and a decode exception lead to
                    // Result.error.
                    when {
                        response.isSuccess -> response.payload?.let { payload ->
                            JsonHelper.globalJson.decodeFromJsonElement(
                                AdvertisementResponse.serializer().nullable,
                                payload,
                            )
                        }
                        else -> null
                    }
                } catch (e: Exception) {
                    timberErr(e)
                    null
                }
                if (result != null) {
                    Result.success(result.mapToDomain(now()))
                } else {
                    Result.error(firebaseErrorHandler.handleError(response))
                }
            }
            .onErrorReturn { error ->
                Result.error(errorHandler.handleError(error))
            }
    }

    /**
     * Sends one message of a chat for promotion. Unlike the ad fetches, this call has no timeout,
     * so it waits as long as AdvertisementApi and its client allow.
     */
    override fun promote(
        chatInfo: PromoteChatInfo,
        messageId: Int,
        messageType: PromoteMessageType,
        messageText: String?,
        mediaInfo: PromoteMediaInfo?,
    ): Observable<Result<PromoteResult>> {
        // Chat type and message type are sent as their apiValue strings, not as enum names.
        return advertisementApi.promote(
            PromoteRequest(
                chat = PromoteChatRequest(
                    id = chatInfo.chatId,
                    type = chatInfo.chatType.apiValue,
                    title = chatInfo.chatTitle,
                    username = chatInfo.chatAvatarUrl,
                ),
                message = PromoteMessageRequest(
                    id = messageId,
                    type = messageType.apiValue,
                    text = messageText,
                ),
                media = mediaInfo?.let {
                    // Built only when mediaInfo is non-null; a text-only promotion sends media as
                    // null.
                    PromoteMediaRequest(
                        fileId = it.fileId,
                        mime = it.mime,
                        size = it.size,
                    )
                },
            ),
        )
            .map { response ->
                val result = try {
                    when {
                        response.isSuccess -> response.payload?.let { payload ->
                            JsonHelper.globalJson.decodeFromJsonElement(
                                PromoteResponse.serializer().nullable,
                                payload,
                            )
                        }
                        else -> null
                    }
                } catch (e: Exception) {
                    timberErr(e)
                    null
                }
                if (result != null) {
                    // PromoteResponse maps to the domain with no timestamp, unlike
                    // AdvertisementResponse.
                    Result.success(result.mapToDomain())
                } else {
                    Result.error(firebaseErrorHandler.handleError(response))
                }
            }
            .onErrorReturn { error ->
                Result.error(errorHandler.handleError(error))
            }
    }

    /**
     * Reports a click action for a view key. The server's payload is returned undecoded as a raw
     * JsonObject, so callers read its fields themselves.
     */
    override fun trackClickAction(
        viewKey: String,
        clickAction: AdvertisementClickActionData,
        timestamp: Long?,
    ): Observable<Result<JsonObject>> {
        return advertisementApi.trackClickAction(
            TrackClickActionRequest(
                viewKey = viewKey,
                clickAction = clickAction.mapToRequest(),
                timestamp = timestamp,
            ),
        )
            .map { response ->
                val result = try {
                    // Decoding with JsonObject's serializer requires the payload to be a JSON
                    // object or null. A payload that is a JSON array, for example, throws, is
                    // logged in the catch block, and ends as Result.error.
                    when {
                        response.isSuccess -> response.payload?.let { payload ->
                            JsonHelper.globalJson.decodeFromJsonElement(
                                JsonObject.serializer().nullable,
                                payload,
                            )
                        }
                        else -> null
                    }
                } catch (e: Exception) {
                    timberErr(e)
                    null
                }
                if (result != null) {
                    Result.success(result)
                } else {
                    Result.error(firebaseErrorHandler.handleError(response))
                }
            }
            .onErrorReturn { error ->
                Result.error(errorHandler.handleError(error))
            }
    }

    /**
     * Identifies the cancelled action only by its hash and sends no view key or timestamp.
     */
    override fun trackClickActionCancelled(clickActionHash: String): Observable<Result<JsonObject>> {
        return advertisementApi.trackClickActionCancelled(
            TrackClickActionCancelledRequest(clickActionHash = clickActionHash),
        )
            .map { response ->
                val result = try {
                    // Same decode rule as trackClickAction: a non-object payload throws and leads
                    // to Result.error.
                    when {
                        response.isSuccess -> response.payload?.let { payload ->
                            JsonHelper.globalJson.decodeFromJsonElement(
                                JsonObject.serializer().nullable,
                                payload,
                            )
                        }
                        else -> null
                    }
                } catch (e: Exception) {
                    timberErr(e)
                    null
                }
                if (result != null) {
                    Result.success(result)
                } else {
                    Result.error(firebaseErrorHandler.handleError(response))
                }
            }
            .onErrorReturn { error ->
                Result.error(errorHandler.handleError(error))
            }
    }

    /**
     * Unlike trackClickAction, the undo request carries the view key and click action but no
     * timestamp.
     */
    override fun trackClickActionUndo(
        viewKey: String,
        clickAction: AdvertisementClickActionData,
    ): Observable<Result<JsonObject>> {
        return advertisementApi.trackClickActionUndo(
            TrackClickActionUndoRequest(
                viewKey = viewKey,
                clickAction = clickAction.mapToRequest(),
            ),
        )
            .map { response ->
                val result = try {
                    // Same decode rule as trackClickAction: a non-object payload throws and leads
                    // to Result.error.
                    when {
                        response.isSuccess -> response.payload?.let { payload ->
                            JsonHelper.globalJson.decodeFromJsonElement(
                                JsonObject.serializer().nullable,
                                payload,
                            )
                        }
                        else -> null
                    }
                } catch (e: Exception) {
                    timberErr(e)
                    null
                }
                if (result != null) {
                    Result.success(result)
                } else {
                    Result.error(firebaseErrorHandler.handleError(response))
                }
            }
            .onErrorReturn { error ->
                Result.error(errorHandler.handleError(error))
            }
    }

    /**
     * trackLoad, trackRender, trackReturn and trackShow send the same TrackViewRequest fields and
     * differ only in the API method called. The token is passed to the API separately from the
     * request body, and any of the nullable fields may be sent as null.
     */
    override fun trackLoad(
        viewKey: String,
        token: String?,
        timestamp: Long?,
        source: String?,
        sourceTimestamp: Long?,
    ): Observable<Result<JsonObject>> {
        return advertisementApi.trackLoad(
            token = token,
            request = TrackViewRequest(
                viewKey = viewKey,
                timestamp = timestamp,
                source = source,
                sourceTimestamp = sourceTimestamp,
            ),
        )
            .map { response ->
                val result = try {
                    // Same decode rule as the click tracking methods: only a successful response
                    // with a JSON object payload gives Result.success.
                    when {
                        response.isSuccess -> response.payload?.let { payload ->
                            JsonHelper.globalJson.decodeFromJsonElement(
                                JsonObject.serializer().nullable,
                                payload,
                            )
                        }
                        else -> null
                    }
                } catch (e: Exception) {
                    timberErr(e)
                    null
                }
                if (result != null) {
                    Result.success(result)
                } else {
                    Result.error(firebaseErrorHandler.handleError(response))
                }
            }
            .onErrorReturn { error ->
                Result.error(errorHandler.handleError(error))
            }
    }

    /**
     * Sends a batch of profile events in one request, mapping each event to its request form in
     * list order. An empty list still makes a call, with an empty events array.
     */
    override fun trackProfileEvents(
        events: List<AdProfileEvent>,
        token: String?,
    ): Observable<Result<Unit>> {
        return advertisementApi.trackProfileEvents(
            token = token,
            request = AdProfileEventsRequest(events = events.map { it.mapToRequest() }),
        )
            .map { response ->
                when {
                    // Success depends only on response.isSuccess, and the payload is never read,
                    // so unlike the other tracking methods a successful response with a null or
                    // malformed payload still gives Result.success(Unit).
                    response.isSuccess -> {
                        Result.success(Unit)
                    }
                    else -> {
                        Result.error(firebaseErrorHandler.handleError(response))
                    }
                }
            }
            .onErrorReturn { error ->
                Result.error(errorHandler.handleError(error))
            }
    }

    /**
     * Reports a render of the view; request building and result handling match trackLoad.
     */
    override fun trackRender(
        viewKey: String,
        token: String?,
        timestamp: Long?,
        source: String?,
        sourceTimestamp: Long?,
    ): Observable<Result<JsonObject>> {
        return advertisementApi.trackRender(
            token = token,
            request = TrackViewRequest(
                viewKey = viewKey,
                timestamp = timestamp,
                source = source,
                sourceTimestamp = sourceTimestamp,
            ),
        )
            .map { response ->
                val result = try {
                    // Same decode rule as trackLoad.
                    when {
                        response.isSuccess -> response.payload?.let { payload ->
                            JsonHelper.globalJson.decodeFromJsonElement(
                                JsonObject.serializer().nullable,
                                payload,
                            )
                        }
                        else -> null
                    }
                } catch (e: Exception) {
                    timberErr(e)
                    null
                }
                if (result != null) {
                    Result.success(result)
                } else {
                    Result.error(firebaseErrorHandler.handleError(response))
                }
            }
            .onErrorReturn { error ->
                Result.error(errorHandler.handleError(error))
            }
    }

    /**
     * Reports a return to the view; request building and result handling match trackLoad.
     */
    override fun trackReturn(
        viewKey: String,
        token: String?,
        timestamp: Long?,
        source: String?,
        sourceTimestamp: Long?,
    ): Observable<Result<JsonObject>> {
        return advertisementApi.trackReturn(
            token = token,
            request = TrackViewRequest(
                viewKey = viewKey,
                timestamp = timestamp,
                source = source,
                sourceTimestamp = sourceTimestamp,
            ),
        )
            .map { response ->
                val result = try {
                    // Same decode rule as trackLoad.
                    when {
                        response.isSuccess -> response.payload?.let { payload ->
                            JsonHelper.globalJson.decodeFromJsonElement(
                                JsonObject.serializer().nullable,
                                payload,
                            )
                        }
                        else -> null
                    }
                } catch (e: Exception) {
                    timberErr(e)
                    null
                }
                if (result != null) {
                    Result.success(result)
                } else {
                    Result.error(firebaseErrorHandler.handleError(response))
                }
            }
            .onErrorReturn { error ->
                Result.error(errorHandler.handleError(error))
            }
    }

    /**
     * Reports a show of the view; request building and result handling match trackLoad.
     */
    override fun trackShow(
        viewKey: String,
        token: String?,
        timestamp: Long?,
        source: String?,
        sourceTimestamp: Long?,
    ): Observable<Result<JsonObject>> {
        return advertisementApi.trackShow(
            token = token,
            request = TrackViewRequest(
                viewKey = viewKey,
                timestamp = timestamp,
                source = source,
                sourceTimestamp = sourceTimestamp,
            ),
        )
            .map { response ->
                val result = try {
                    // Same decode rule as trackLoad.
                    when {
                        response.isSuccess -> response.payload?.let { payload ->
                            JsonHelper.globalJson.decodeFromJsonElement(
                                JsonObject.serializer().nullable,
                                payload,
                            )
                        }
                        else -> null
                    }
                } catch (e: Exception) {
                    timberErr(e)
                    null
                }
                if (result != null) {
                    Result.success(result)
                } else {
                    Result.error(firebaseErrorHandler.handleError(response))
                }
            }
            .onErrorReturn { error ->
                Result.error(errorHandler.handleError(error))
            }
    }

    /**
     * Uploads a local file with a presigned URL. The work starts only on subscription. Nothing
     * here sets a scheduler, so the blocking execute() runs on whatever thread subscribes, and
     * every IOException thrown below reaches the subscriber as the Completable's error.
     */
    override fun uploadMediaToS3(
        presignedUrl: String,
        filePath: String,
        mimeType: String,
    ): Completable {
        return Completable.fromAction {
            // 1. Use s3HttpClient to execute a PUT request to presignedUrl
            // 2. Read the file from filePath
            
            val file = File(filePath)
            // Checks the file first, so a missing path fails with a message naming the path, not
            // with an error from inside OkHttp.
            if (!file.exists()) throw IOException("File not found: $filePath")
            
            // toMediaTypeOrNull gives null for a string OkHttp cannot parse, and the body is then
            // sent without a Content-Type. The body streams the file when the call runs, so the
            // file must stay in place until the upload finishes.
            val requestBody = file.asRequestBody(mimeType.toMediaTypeOrNull())
            val request = Request.Builder()
                .url(presignedUrl)
                .put(requestBody)
                .build()
                
            // use closes the response even when the status check throws. isSuccessful covers codes
            // 200 to 299, so a 403, for example, fails with "S3 upload failed with code 403".
            s3HttpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw IOException("S3 upload failed with code ${response.code}")
                }
            }
        }
    }
}
