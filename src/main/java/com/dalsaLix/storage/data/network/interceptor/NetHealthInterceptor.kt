/*
 * Times each request per host and reports it to a NetHealthRecorder as reachable or failed, except
 * paths containing submitNetworkAnalytics (any case), which pass straight through unrecorded.
 * Elapsed time comes from System.nanoTime and is cut to whole milliseconds.
 */
package com.dalsaLix.storage.data.network.interceptor

import com.dalsaLix.storage.data.network.monitor.NetHealthRecorder
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Records endpoint health for requests without generating
 * telemetry for the telemetry endpoint itself.
 */
class NetHealthInterceptor(
    private val recorder: NetHealthRecorder,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (isTelemetryRequest(request.url.encodedPath)) {
            return chain.proceed(request)
        }
        val hostname = request.url.host
        val startedAt = System.nanoTime()

        val response = try {
            chain.proceed(request).also {
                // runCatching drops any recorder error, so reporting cannot replace the real
                // response.
                runCatching { recorder.onReachable(hostname, elapsedMsSince(startedAt)) }
            }
        } catch (e: Throwable) {
            // A canceled call is not recorded as a host failure, yet the exception is still
            // rethrown.
            if (!chain.call().isCanceled()) {
                runCatching { recorder.onFailure(hostname, e) }
            }
            throw e
        }

        return response
    }

    private fun isTelemetryRequest(path: String): Boolean =
        path.contains("submitNetworkAnalytics", ignoreCase = true)

    private fun elapsedMsSince(startedAtNanos: Long): Int =
        TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAtNanos).toInt()
}
