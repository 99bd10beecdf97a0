/*
 * Tracks ad health per provider in a map that is loaded lazily from preferences and written back
 * in batches. The mark methods each pass a transform to update, which runs under one lock, counts
 * unsaved changes and persists when the resolver's verdict changes or the threshold is reached.
 * flush forces a write. Errors in loading or saving are swallowed by runCatching, so callers never
 * see them.
 */
package com.dalsaLix.storage.data.network.monitor

import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.model.advertisement.AdErrorClass
import com.dalsaLix.storage.domain.model.advertisement.AdsProvider
import com.dalsaLix.storage.domain.model.nethealth.NetHealthAdsProviderState
import com.dalsaLix.storage.domain.storage.NetHealthPreferenceHelper
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber

class NetHealthAdsRecorder(
    private val preferenceHelper: NetHealthPreferenceHelper,
    private val flushThreshold: Int = 10,
) {
    private val taggedTimber = TaggedTimber("NetHealthAdsRecorder")

    private val lock = Any()

    /**
     * Null until the first update loads it; after that this copy is the one used, and preferences
     * are not read again.
     */
    private var states: MutableMap<String, NetHealthAdsProviderState>? = null

    /**
     * Changes since the last write; with the default threshold of 10, the tenth change that keeps
     * the same verdict triggers a write.
     */
    private var unsavedChanges = 0

    /**
     * An impression counts as a success too, so both timestamps get the same value.
     */
    fun markImpression(provider: AdsProvider) =
        update(provider) { state ->
            val t = now()
            NetHealthAdsProviderState(
                shownTotal = state.shownTotal + 1,
                lastErrorClass = state.lastErrorClass,
                lastErrorTime = state.lastErrorTime,
                lastSuccessTime = t,
                lastShownTime = t,
            )
        }

    fun markLoadSuccess(provider: AdsProvider) =
        update(provider) { state ->
            NetHealthAdsProviderState(
                shownTotal = state.shownTotal,
                lastErrorClass = state.lastErrorClass,
                lastErrorTime = state.lastErrorTime,
                lastSuccessTime = now(),
                lastShownTime = state.lastShownTime,
            )
        }

    fun markLoadError(provider: AdsProvider, errorClass: AdErrorClass) {
        // Cancellations and auth errors leave the state untouched, so they never change the
        // verdict.
        if (errorClass == AdErrorClass.CLIENT_CANCEL || errorClass == AdErrorClass.AUTH) return
        update(provider) { state ->
            NetHealthAdsProviderState(
                shownTotal = state.shownTotal,
                lastErrorClass = errorClass.rawName,
                lastErrorTime = now(),
                lastSuccessTime = state.lastSuccessTime,
                lastShownTime = state.lastShownTime,
            )
        }
    }

    fun flush() {
        // Writes pending changes even below the threshold; a failed write is ignored and the
        // changes stay counted.
        synchronized(lock) { runCatching { persist() } }
    }

    private fun update(
        provider: AdsProvider,
        block: (NetHealthAdsProviderState) -> NetHealthAdsProviderState,
    ) {
        // The backfill provider is never recorded.
        if (provider == AdsProvider.AdsProviderBackfill) return

        synchronized(lock) {
            runCatching {
                val loaded = loadStates()
                // A provider seen for the first time starts from the default state.
                val current = loaded[provider.rawName]
                    ?: NetHealthAdsProviderState()
                val updated = block(current)
                loaded[provider.rawName] = updated
                unsavedChanges++

                val previousVerdict = verdictOf(current)
                val currentVerdict = verdictOf(updated)
                if (previousVerdict != currentVerdict &&
                    StorageGateway.isLogsEnabled
                ) {
                    taggedTimber.timber.d(
                        "${taggedTimber.tagPrefix} ${provider.rawName}: $previousVerdict -> $currentVerdict",
                    )
                }
                // For example, ok becoming network is saved at once, while repeated successes wait
                // for the threshold.
                if (previousVerdict != currentVerdict || unsavedChanges >= flushThreshold) {
                    persist()
                }
            }
        }
    }

    private fun persist() {
        if (unsavedChanges == 0) return
        states?.let { preferenceHelper.setAdsProviderStates(it.toMap()) }
        // Reset only after a successful write, so a failed write is retried on the next update or
        // flush.
        unsavedChanges = 0
    }

    private fun loadStates(): MutableMap<String, NetHealthAdsProviderState> =
        states ?: preferenceHelper.getAdsProviderStates().toMutableMap().also { states = it }

    /**
     * Passes present as true, so the verdict here is never "absent".
     */
    private fun verdictOf(state: NetHealthAdsProviderState) =
        NetHealthAdsStateResolver.resolve(state, present = true)
}
