package com.dalsaLix.manager.ads.helper.reward.placement

import com.dalsaLix.storage.domain.model.advertisement.isWebhookOnlyMode
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import java.util.concurrent.atomic.AtomicReference

/**
 * Keeps one webhook-only decision for the whole rewarded flow,
 * so preference changes don't flip mode in the middle of a flow.
 */
class WebhookOnlyModeGate(
    private val preferenceHelper: PreferenceHelper,
) {
    private val snapshot = AtomicReference<Boolean?>(null)

    val isWebhookOnly: Boolean get() {
        val current = snapshot.get()
        // Outside a started flow, the snapshot is null and every call reads the preference live.
        return current ?: readLive()
    }

    fun onFlowStarted() {
        // A second start without a finish overwrites the earlier decision.
        snapshot.set(readLive())
    }

    fun onFlowFinished() {
        snapshot.set(null)
    }

    private fun readLive(): Boolean = preferenceHelper.isWebhookOnlyMode()
}
