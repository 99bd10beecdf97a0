/*
 * Supplies a challenge string for one url and request body. The first source is the challenge, url
 * and body held in IntegrityRuntimeStore. The second is a fetch already recorded for the same
 * pair. Only if both miss does it call createChallenge. getOrFetch checks the store once without
 * the lock and again under it, then records a new fetch in the three in-flight fields before
 * blocking on it. A successful fetch writes the store, and doFinally clears the in-flight fields
 * under the same lock. invalidate wipes both, so the next call starts a new fetch.
 */
package com.dalsaLix.storage.data.network.interceptor.integrity

import com.dalsaLix.storage.data.network.api.own.SafeIntegrityApi
import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.request.integrity.ChallengeRequest
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.network.model.response.integrity.ChallengeResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.StorageGateway

import io.reactivex.Observable

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock

import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

import timber.log.Timber

/** Manages integrity challenges and deduplicates in-flight requests. */
class IntegrityChallengeManager(
    private val api: Lazy<SafeIntegrityApi>,
    private val schedulersProvider: SchedulersProvider,
    private val firebaseErrorHandler: FirebaseFunctionsErrorHandler
) {

    // In-flight single-flight: concurrent callers for the same url and body
    // share one challenge fetch instead of each hitting the backend.
    private val lock = ReentrantLock()

    /**
     * These three fields describe one fetch and are read and written only while lock is held; url
     * and body say which request the observable belongs to.
     */
    private var inFlightObservable: Observable<String>? = null
    private var inFlightUrl: String? = null
    private var inFlightBody: String? = null

    /**
     * Blocks the calling thread until a challenge is available; a failed fetch surfaces as the
     * RuntimeException rethrown by awaitChallenge.
     */
    fun getOrFetch(url: String, body: String?): String {
        getCachedChallenge(url, body)?.let { challenge ->
            if (StorageGateway.isLogsEnabled) Timber.d("[Integrity] challenge | $url | cached")
            return challenge
        }

        // The lock stays held through the blocking wait below, so it covers the whole lookup,
        // fetch and wait.
        lock.lock()
        try {
            // Cache lookup again inside the lock (race: someone else stored for
            // us while we were waiting at lock).
            getCachedChallenge(url, body)?.let { challenge ->
                if (StorageGateway.isLogsEnabled) Timber.d("[Integrity] challenge | $url | cached")
                return challenge
            }

            // The same url and body are already being fetched: wait for that fetch.
            if (inFlightUrl == url && inFlightBody == body) {
                // A matching url and body with a null observable falls through to a fresh fetch.
                inFlightObservable?.let { observable ->
                    if (StorageGateway.isLogsEnabled) {
                        Timber.d("[Integrity] challenge | $url | joining the fetch in flight")
                    }
                    return awaitChallenge(observable, url)
                }
            }

            if (StorageGateway.isLogsEnabled) Timber.d("[Integrity] challenge | $url | fetching")
            // A body that is not a JSON object is sent as a null body, but the raw string is still
            // used as the cache and in-flight key.
            val apiResponse = api.value.createChallenge(
                request = ChallengeRequest(
                    url = url,
                    body = parseToJsonObject(body)
                )
            )
            // A successful payload that decodes to a ChallengeResponse yields its challenge;
            // anything else becomes an error from firebaseErrorHandler. cache() makes later
            // joiners receive the same item without another request.
            val fetchedObservable = apiResponse
                .map { response ->
                    parseChallenge(response)?.let { Result.success(it.challenge) }
                        ?: Result.error(firebaseErrorHandler.handleError(response))
                }
                .map { it.data!! }
                .doOnNext { challenge ->
                    // Stored before doFinally clears the in-flight fields.
                    storeChallenge(url, body, challenge)
                }
                .doFinally {
                    // The caller still holds lock while blocked in awaitChallenge, so this block
                    // on the fetch thread may wait for the caller to release it; the wait is timed
                    // and logged past IN_FLIGHT_WAIT_WARN_MS.
                    val waitStart = System.nanoTime()
                    lock.withLock {
                        inFlightObservable = null
                        inFlightUrl = null
                        inFlightBody = null
                    }
                    val waitMs = elapsedMs(waitStart)
                    if (waitMs >= IN_FLIGHT_WAIT_WARN_MS && StorageGateway.isLogsEnabled) {
                        Timber.d("[Integrity] challenge | $url | fetch waited ${waitMs}ms to clear itself")
                    }
                }
                .doOnSubscribe {
                    if (StorageGateway.isLogsEnabled) {
                        Timber.d("[Integrity] challenge | $url | fetch started on ${Thread.currentThread().name}")
                    }
                }
                .subscribeOn(schedulersProvider.critical())
                .cache()

            // Recorded before waiting so another caller with the same url and body finds this
            // fetch instead of starting one.
            inFlightObservable = fetchedObservable
            inFlightUrl = url
            inFlightBody = body
            return awaitChallenge(fetchedObservable, url)
        } finally {
            lock.unlock()
        }
    }

    /**
     * Blocks the thread to receive the challenge from the cached chain and logs how long
     * the wait took when it fails.
     */
    private fun awaitChallenge(observable: Observable<String>, url: String): String {
        val start = System.nanoTime()
        return try {
            // Subscribing here starts the fetch on the critical scheduler; RxJava wraps checked
            // errors in RuntimeException, hence the cause lookup in the log.
            observable.blockingFirst()
        } catch (e: RuntimeException) {
            if (StorageGateway.isLogsEnabled) {
                Timber.d("[Integrity] challenge | $url | wait failed after ${elapsedMs(start)}ms: ${(e.cause ?: e).javaClass.simpleName}")
            }
            throw e
        }
    }

    /**
     * Clears the stored challenge and drops the reference to any in-flight fetch, so the next
     * getOrFetch cannot reuse either.
     */
    fun invalidate() = lock.withLock {
        IntegrityRuntimeStore.challenge.set(null)
        IntegrityRuntimeStore.challengeUrl.set(null)
        IntegrityRuntimeStore.challengeBody.set(null)
        inFlightObservable = null
        inFlightUrl = null
        inFlightBody = null
    }

    private fun storeChallenge(url: String, body: String?, challenge: String) {
        IntegrityRuntimeStore.challengeUrl.set(url)
        IntegrityRuntimeStore.challengeBody.set(body)
        IntegrityRuntimeStore.challenge.set(challenge)
    }

    /**
     * A hit needs exact equality on both keys: a null body matches only a null stored body, and
     * the same url with body "{}" versus "{ }" misses.
     */
    private fun getCachedChallenge(url: String, body: String?): String? {
        val cachedChallenge = IntegrityRuntimeStore.challenge.get() ?: return null
        if (IntegrityRuntimeStore.challengeUrl.get() != url) return null
        if (IntegrityRuntimeStore.challengeBody.get() != body) return null
        return cachedChallenge
    }

    private fun elapsedMs(startNs: Long): Long =
        TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs)

    /**
     * Returns null when the response is not a success, has no payload, or the payload fails to
     * decode; the error is logged and null sends the caller to the error branch.
     */
    private fun parseChallenge(response: ApiBaseResponse<ChallengeResponse>): ChallengeResponse? {
        return try {
            if (response.isSuccess()) {
                response.payload?.let { payload ->
                    JsonHelper.globalJson
                        .decodeFromJsonElement(ChallengeResponse.serializer().nullable, payload)
                }
            } else {
                null
            }
        } catch (e: Exception) {
            timberErr(e)
            null
        }
    }

    /**
     * Returns null for a null body or for text that is not a JSON object; for example, "[1,2]"
     * parses, but jsonObject throws and the catch returns null.
     */
    private fun parseToJsonObject(body: String?): JsonObject? {
        if (body == null) return null
        return try {
            Json.decodeFromString(JsonElement.serializer(), body).jsonObject
        } catch (e: Exception) {
            timberErr(e)
            null
        }
    }

    private companion object {
        /**
         * Threshold above which the in-flight clean-up wait is logged.
         */
        const val IN_FLIGHT_WAIT_WARN_MS = 1_000L
    }
}
