package com.dalsaLix.manager.ads.cas

import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber

/**
 * Decides whether CAS ad sounds are muted: muted by default, unmuted while a CAS fullscreen
 * flow is active. The value is applied through [CasAdsManager.setMutedAdSounds].
 */
object CasSoundPolicy {
    private val taggedTimber = TaggedTimber("Ads CAS SOUND")

    @Volatile
    private var isFullscreenFlowActive = false

    /**
     * Pushes the current mute state to the SDK.
     */
    fun applyDefault() = push("default")

    /** A CAS fullscreen flow began -> ad sounds are unmuted for its lifetime. */
    fun onFullscreenFlowStarted() {
        // Repeated start or finish calls are no-ops, so the SDK gets one push per change.
        if (isFullscreenFlowActive) return
        isFullscreenFlowActive = true
        push("fullscreen_flow_started")
    }

    /** The CAS fullscreen flow ended -> ad sounds are muted again. */
    fun onFullscreenFlowFinished() {
        if (!isFullscreenFlowActive) return
        isFullscreenFlowActive = false
        push("fullscreen_flow_finished")
    }

    /**
     * Always sends the current state even if it is unchanged, which lets applyDefault resend it at
     * each initialization.
     */
    private fun push(reason: String) {
        val mute = shouldMute()
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} push() | reason: $reason, isMuted: $mute")
        }
        CasAdsManager.setMutedAdSounds(mute)
    }

    /**
     * Muted unless a fullscreen flow is active.
     */
    private fun shouldMute(): Boolean = !isFullscreenFlowActive
}
