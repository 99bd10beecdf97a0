package com.dalsaLix.storage.data.manager.analytics

import com.dalsaLix.storage.data.utils.concurrent.PendingCalls
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import java.util.concurrent.CopyOnWriteArrayList
import timber.log.Timber

/**
 * Manager for analytics tracking across different providers.
 *
 * Provides a simple API to track events and user properties.
 *
 * Events fired before [releaseEarlyCalls] are held in a bounded
 * [PendingCalls] queue and replayed on release.
 */
object AnalyticsManager {
    @Volatile
    private var earlyCalls: PendingCalls? = null
    /**
     * Copy-on-write lets providers register while a dispatch is iterating.
     */
    private val providers = CopyOnWriteArrayList<AnalyticsProvider>()

    /**
     * Buffers provider calls until [releaseEarlyCalls].
     */
    @JvmStatic
    fun holdEarlyCalls() {
        earlyCalls = PendingCalls(200)
    }

    /**
     * Replays all held calls to all registered providers.
     * Returns the number of drained queued calls, or 0 if none held.
     */
    @JvmStatic
    fun releaseEarlyCalls(): Int =
        earlyCalls?.drain { call ->
            providers.forEach { provider ->
                try {
                    // A throwing provider is logged and skipped so the others still receive the
                    // replayed call.
                    @Suppress("UNCHECKED_CAST")
                    (call as (AnalyticsProvider) -> Unit)(provider)
                } catch (e: Exception) {
                    Timber.e(e)
                }
            }
        } ?: 0

    @JvmStatic
    fun onUserChanged(userUid: Long) = dispatch { it.onUserChanged(userUid) }

    @JvmStatic
    fun registerProvider(provider: AnalyticsProvider) {
        providers.add(provider)
    }

    @JvmStatic
    fun trackEvent(event: AnalyticsEvent) = dispatch { it.trackEvent(event) }

    @JvmStatic
    fun setUserProperty(key: String, value: String) =
        dispatch { it.setUserProperty(key, value) }

    // Defers the call while early calls are held, otherwise delivers it to every provider.
    private fun dispatch(call: (AnalyticsProvider) -> Unit) {
        // Read the volatile field once so the null check and the deferral use the same queue.
        val earlyCalls = earlyCalls
        // When the queue declines to defer, the call falls through to immediate delivery.
        if (earlyCalls != null && earlyCalls.deferIfUnsettled(call)) return

        providers.forEach { call(it) }
    }
}
