/*
 * Adds an integrity proof to requests whose Retrofit method is annotated with IntegrityProtected,
 * and passes every other request through unchanged. Under IntegrityRuntimeStore.requestLock, it
 * fetches a challenge for the exact url and body and builds the proof from it. It then proceeds
 * and invalidates the challenge afterwards, so no challenge outlives one dispatch.
 */
package com.dalsaLix.storage.data.network.interceptor.integrity

import com.dalsaLix.storage.data.network.annotations.IntegrityProtected
import com.dalsaLix.storage.data.utils.extentions.bodyString

import kotlin.concurrent.withLock

import okhttp3.Interceptor
import okhttp3.Response

import retrofit2.Invocation

class IntegrityInterceptor(
    private val challengeManager: Lazy<IntegrityChallengeManager>,
    private val keyManager: Lazy<IntegrityKeyManager>,
    private val playIntegrityManager: Lazy<PlayIntegrityManager>,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Requests without a Retrofit Invocation tag cannot be checked for the annotation and go
        // straight through.
        val invocation = request.tag(Invocation::class.java) ?: return chain.proceed(request)
        val annotation = invocation.method().getAnnotation(IntegrityProtected::class.java)
            ?: return chain.proceed(request)

        // One stall watch for the whole dispatch (challenge + proof).
        val stallWatch = IntegrityStallWatch(request.url.encodedPath)
        try {
            // Holding requestLock until the response returns means a second protected request
            // cannot take a challenge before the first one's is invalidated.
            return IntegrityRuntimeStore.requestLock.withLock {
                stallWatch.step = "challenge"
                val req = request.newBuilder().build()
                val body = req.body?.bodyString
                val url = req.url.toString()
                val challenge = challengeManager.value.getOrFetch(url, body)
                stallWatch.step = "proof"
                val integrityRequest = req.newBuilder().withIntegrityProof(
                    challenge = challenge,
                    keyManager = keyManager.value,
                    playIntegrityManager = playIntegrityManager.value
                ).build()

                // Stopped before proceeding, so network time is not counted against the challenge
                // and proof steps.
                stallWatch.stop()
                try {
                    chain.proceed(integrityRequest)
                } finally {
                    // Runs even when proceed throws, so a failed call still discards its
                    // challenge.
                    challengeManager.value.invalidate()
                }
            }
        } catch (t: Throwable) {
            stallWatch.stop(t)
            throw t
        } finally {
            stallWatch.stop()
        }
    }
}
