package com.dalsaLix.manager.connection

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import com.dalsaLix.storage.common.AppConfiguration
import com.dalsaLix.storage.data.di.module.GA_PROBE_HTTP_CLIENT
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.storage.NetHealthPreferenceHelper
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.ApplicationLoader
import org.telegram.messenger.FileLog

/**
 * Decides whether the device currently has working Internet.
 *
 * [isOnline] trusts a validated network and otherwise falls back to recent backend answers.
 * [hasUsableNetwork] reads only OS capabilities.
 */
object InternetPresence : KoinComponent {

    private val netHealthPreferenceHelper by inject<NetHealthPreferenceHelper>()
    private val probeClient by inject<OkHttpClient>(GA_PROBE_HTTP_CLIENT)
    private val taggedTimber = TaggedTimber(TAG)

    /**
     * Volatile because it is written on OkHttp callback threads and read by isOnline callers.
     */
    @Volatile
    private var lastBackendAnswerTime = 0L

    @Volatile
    private var lastBackendProbeTime = 0L

    /**
     * Whether the network is worth attempting to use right now. Reads only OS capabilities on the
     * calling thread — no DNS, no socket I/O — and is therefore safe on the main thread.
     */
    fun hasUsableNetwork(): Boolean = isUsable(activeCapabilities())

    /**
     * Any exception from the system service is logged and treated as no network.
     */
    private fun activeCapabilities(): NetworkCapabilities? =
        try {
            val connectivityManager =
                ApplicationLoader.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        } catch (e: Exception) {
            FileLog.e(e, false)
            null
        }

    /**
     * A captive portal also advertises INTERNET, so it is excluded explicitly.
     */
    private fun isUsable(capabilities: NetworkCapabilities?): Boolean =
        capabilities != null &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)

    fun isOnline(): Boolean {
        val capabilities = activeCapabilities()
        // Null capabilities, including a failed lookup, mean offline.
        if (!isUsable(capabilities)) return false
        // A validated network is online; otherwise ask whether the backend answered recently.
        if (capabilities!!.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            return true
        }
        // Only unvalidated networks reach the backend checks.
        return isBackendReachable()
    }

    private fun isBackendReachable(): Boolean {
        // A recent successful backend request is proof enough.
        if (now() - netHealthPreferenceHelper.lastSuccessTime < FAILURE_LIVENESS_DELAY) return true

        // Example: if an answer arrives at 10 s, callers get true until 70 s. The call that starts
        // the very first probe returns false, because the answer comes later.
        val elapsedTime = SystemClock.elapsedRealtime()
        // The first call probes at once, and later calls probe at most every 30 s. The timestamp
        // is set before the request starts, so a failed probe still waits the full interval.
        if (lastBackendProbeTime == 0L || elapsedTime - lastBackendProbeTime >= BACKEND_PROBE_INTERVAL) {
            lastBackendProbeTime = elapsedTime
            probeBackend()
        }
        // The probe is asynchronous, so only an earlier answer counts here.
        return lastBackendAnswerTime != 0L
                && elapsedTime - lastBackendAnswerTime < BACKEND_LIVENESS_WINDOW
    }

    private fun probeBackend() {
        val request = Request.Builder().url(AppConfiguration.Api.mainApiBaseUrl).head().build()
        probeClient.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // Any HTTP status counts as an answer. The response is closed to free the
                // connection.
                response.close()
                lastBackendAnswerTime = SystemClock.elapsedRealtime()
                if (StorageGateway.isLogsEnabled()) {
                    taggedTimber.timber.d("${taggedTimber.tagPrefix} backend probe | answered ${response.code}")
                }
            }

            // A failure keeps the last answer time, so an earlier answer stays valid until its
            // window ends.
            override fun onFailure(call: Call, e: IOException) {
                if (StorageGateway.isLogsEnabled()) {
                    taggedTimber.timber.w("${taggedTimber.tagPrefix} backend probe | failed: ${e.javaClass.simpleName}")
                }
            }
        })
    }

    /**
     * This blocks the caller for up to timeoutMillis, and callTimeout bounds the whole call,
     * including DNS and connect.
     */
    fun isBackendAnsweringNow(timeoutMillis: Long): Boolean {
        val request = Request.Builder().url(AppConfiguration.Api.mainApiBaseUrl).head().build()
        // newBuilder shares the connection pool and dispatcher with probeClient; only the timeout
        // differs.
        val call = probeClient.newBuilder().callTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
            .build().newCall(request)
        return try {
            // Any HTTP answer counts; the response is only closed.
            call.execute().use { }
            true
        } catch (e: IOException) {
            // Only an I/O failure means the backend is not reachable.
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.w("${taggedTimber.tagPrefix} backend control | failed: ${e.javaClass.simpleName}")
            }
            false
        }
    }
}

/** How long a backend answer keeps the presence verdict positive. */
private const val BACKEND_LIVENESS_WINDOW = 60_000L

/** Minimum time between two backend probes. */
private const val BACKEND_PROBE_INTERVAL = 30_000L

/** How long a successful backend request counts as proof of connectivity. */
private const val FAILURE_LIVENESS_DELAY = 3 * 60_000L

private const val TAG = "Internet Presence"
