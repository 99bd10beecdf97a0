/*
 * Reports whether a fixed HTTPS endpoint is reachable, as a short string that is cached in
 * preferences for 24 hours. getReachability returns the cached value while it is fresh. Otherwise
 * it skips the check when the Telegram gateway is not connected, or runs probe and stores the
 * result with its time. probe reports "ok" when the request completes and the classifier's name
 * otherwise.
 */
package com.dalsaLix.storage.data.network.monitor

import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.storage.NetHealthPreferenceHelper
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

class GoogleReachabilityProbe(
    private val client: OkHttpClient,
    private val preferenceHelper: NetHealthPreferenceHelper,
    private val telegramGateway: TelegramGateway,
) {

    private val taggedTimber = TaggedTimber("GoogleReachabilityProbe")

    fun getReachability(): String {
        val cached = preferenceHelper.getLastGaReach()
        val lastProbeTime = preferenceHelper.getLastGaProbeTime()
        val now = now()

        // An empty cache always forces a new probe; with a probe at hour 0, a call at hour 23
        // returns the cache and a call at hour 25 probes again.
        if (cached.isNotEmpty() && now - lastProbeTime < PROBE_INTERVAL_MS) {
            return cached
        }
        if (!telegramGateway.isConnectedToTelegram()) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} probe skipped | mtproto is not connected")
            }
            // Nothing is stored here, so the next call retries once the connection returns.
            return SKIPPED
        }

        val result = probe()
        // Stores the time taken before the request, so the 24-hour window counts from the start of
        // the probe.
        preferenceHelper.setLastGaProbeTime(now)
        preferenceHelper.setLastGaReach(result)

        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} probed $PROBE_URL | result: $result")
        }

        return result
    }

    private fun probe(): String = try {
        val request = Request.Builder()
            .url(PROBE_URL)
            .head()
            .build()

        // The response is only closed, so any HTTP status counts as reachable; only a thrown error
        // changes the result.
        client.newCall(request).execute().use {}

        OK
    } catch (t: Throwable) {
        // Throwables the classifier does not recognise are reported as "unknown".
        NetworkFailureClassifier.classify(t)?.rawName ?: UNKNOWN
    }

    private companion object {
        private const val PROBE_URL = "https://app-measurement.com/"

        private val PROBE_INTERVAL_MS = TimeUnit.HOURS.toMillis(24)


        private const val OK = "ok"

        private const val UNKNOWN = "unknown"

        private const val SKIPPED = "skipped"
    }
}
