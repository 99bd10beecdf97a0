/*
 * Caches the advertising ID from Google Play services; main-thread callers get an empty string and
 * start one background fetch, while other threads fetch synchronously.
 */
package com.dalsaLix.storage.data.utils.system

import android.content.Context
import android.os.Looper
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.util.concurrent.atomic.AtomicBoolean

class AdIdProvider(
    private val context: Context
) {

    private val lock = Any()

    private val prefetchStarted = AtomicBoolean(false)

    @Volatile
    private var advertisingId: String? = null

    fun getAdId(): String {
        // Any cached value, including an empty one from a failed fetch, ends all further lookups.
        advertisingId?.let { return it }
        return if (Looper.myLooper() == Looper.getMainLooper()) {
            prefetch()
            ""
        } else {
            fetch()
        }
    }

    private fun prefetch() {
        if (!prefetchStarted.compareAndSet(false, true)) return

        runCatching {
            Thread(
                { fetch() },
                "AdIdProvider"
            ).start()
        }.onFailure {
            // Lets a later main-thread call retry when the thread fails to start.
            prefetchStarted.set(false)
        }
    }

    private fun fetch(): String {
        synchronized(lock) {
            // Rechecked under the lock so concurrent callers query the client only once.
            advertisingId?.let { return it }

            val fetched = try {
                AdvertisingIdClient.getAdvertisingIdInfo(context).id.orEmpty()
            } catch (_: Exception) {
                ""
            }
            advertisingId = fetched
            return fetched
        }
    }
}
