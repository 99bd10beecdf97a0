/*
 * Turns API responses into Result values inside RxJava streams, and ties subscriptions to a
 * CompositeDisposable. toResult decodes the JSON payload of a successful response with the shared
 * Json instance, and turns every case without data into an error Result from the
 * FirebaseFunctionsErrorHandler. Each mapSuccess overload maps emitted responses through toResult;
 * the reified forms only look up the serializer for T. handleError replaces a stream error with a
 * final error Result.
 */
package com.dalsaLix.storage.data.utils.extentions

import com.dalsaLix.storage.data.network.handlers.ErrorHandler
import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.serializer

/** Adds the subscription to the container, which disposes of it with the rest. */
fun Disposable.autoDispose(compositeDisposable: CompositeDisposable?): Disposable {
    // With a null container nothing is added, so the caller must dispose of the subscription
    // itself.
    compositeDisposable?.add(this)
    return this
}

/**
 * Read from JsonHelper.globalJson on each access; toResult decodes payloads with it.
 */
@PublishedApi
internal val payloadJson: Json
    get() = JsonHelper.globalJson

/**
 * Decodes the payload of a successful response as T. An unsuccessful response, or a payload that
 * is missing or can't be decoded, becomes an error Result built from the response.
 */
inline fun <reified T> ApiBaseResponse<T>.toResult(errorHandler: FirebaseFunctionsErrorHandler): Result<T> =
    toResult(serializer<T>(), errorHandler)

fun <T> ApiBaseResponse<T>.toResult(serializer: KSerializer<T>, errorHandler: FirebaseFunctionsErrorHandler): Result<T> {
    val data: T? = try {
        // A JSON null payload counts as missing, so a success whose payload is null still ends as
        // an error Result.
        if (isSuccess) payload?.takeIf { it !is JsonNull }?.let { payloadJson.decodeFromJsonElement(serializer, it) } else null
    } catch (e: Exception) {
        // A decode failure is logged and treated as no data, so it becomes the error Result below
        // instead of an exception in the stream.
        timberErr(e)
        null
    }
    // The handler gets the whole response, even when it reported success but gave no usable
    // payload.
    return if (data == null) Result.error(errorHandler.handleError(this)) else Result.success(data)
}

inline fun <reified T> Observable<ApiBaseResponse<T>>.mapSuccess(
    errorHandler: FirebaseFunctionsErrorHandler,
): Observable<Result<T>> = mapSuccess(serializer<T>(), errorHandler)

fun <T> Observable<ApiBaseResponse<T>>.mapSuccess(
    serializer: KSerializer<T>,
    errorHandler: FirebaseFunctionsErrorHandler,
): Observable<Result<T>> = map { it.toResult(serializer, errorHandler) }

/** As mapSuccess, then hands the decoded payload to transform. */
inline fun <reified T, R> Observable<ApiBaseResponse<T>>.mapSuccess(
    errorHandler: FirebaseFunctionsErrorHandler,
    noinline transform: (T) -> Result<R>,
): Observable<Result<R>> = mapSuccess(serializer<T>(), errorHandler, transform)

/**
 * On success the transform's own Result is returned; an error is wrapped again so its type changes
 * from T to R.
 */
fun <T, R> Observable<ApiBaseResponse<T>>.mapSuccess(
    serializer: KSerializer<T>,
    errorHandler: FirebaseFunctionsErrorHandler,
    transform: (T) -> Result<R>,
): Observable<Result<R>> = map { response ->
    when (val result = response.toResult(serializer, errorHandler)) {
        is Result.Success -> transform(result.data)
        is Result.Error -> Result.error(result.error)
        // toResult returns only Success or Error, but the when must cover every subclass to be an
        // expression.
        Result.Loading -> Result.loading()
    }
}

inline fun <reified T> Single<ApiBaseResponse<T>>.mapSuccess(
    errorHandler: FirebaseFunctionsErrorHandler,
): Single<Result<T>> = mapSuccess(serializer<T>(), errorHandler)

fun <T> Single<ApiBaseResponse<T>>.mapSuccess(
    serializer: KSerializer<T>,
    errorHandler: FirebaseFunctionsErrorHandler,
): Single<Result<T>> = map { it.toResult(serializer, errorHandler) }

/** Ends the stream on an error with an error Result instead of the error. */
fun <T> Observable<Result<T>>.handleError(errorHandler: ErrorHandler): Observable<Result<T>> =
    onErrorReturn { Result.error(errorHandler.handleError(it)) }

/**
 * The Single then succeeds with the error Result.
 */
fun <T> Single<Result<T>>.handleError(errorHandler: ErrorHandler): Single<Result<T>> =
    onErrorReturn { Result.error(errorHandler.handleError(it)) }
