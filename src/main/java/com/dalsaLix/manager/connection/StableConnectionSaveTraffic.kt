package com.dalsaLix.manager.connection

import androidx.media3.common.TrackSelectionParameters

import com.dalsaLix.storage.domain.model.connection.SaveTrafficQualityPolicy
import com.dalsaLix.storage.domain.storage.AppConfigPreferenceHelper
import com.dalsaLix.storage.domain.storage.StableConnectionPreferenceHelper

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.MessageObject
import org.telegram.tgnet.TLRPC
import org.telegram.ui.Components.VideoPlayer

/**
 * Save Traffic mode: while it is enabled and our proxy path is pushed, media
 * autoload is blocked (round video messages excepted) and automatic video
 * quality is limited by [SaveTrafficQualityPolicy].
 */
object StableConnectionSaveTraffic : KoinComponent {

    /**
     * Resolved lazily on first use.
     */
    private val preferenceHelper: StableConnectionPreferenceHelper by inject()
    private val appConfigPreferenceHelper: AppConfigPreferenceHelper by inject()

    /**
     * `isEnabled() && isOurPathPushed()`, recomputed by [refresh]. Read by the
     * autoload and quality hooks.
     */
    @Volatile
    private var active: Boolean = false

    /**
     * Whether the gate is currently on.
     */
    @JvmStatic
    fun isActive(): Boolean = active

    /**
     * The user's stored choice, or the app config default when none is stored.
     */
    @JvmStatic
    fun isEnabled(): Boolean {
        var enabled = preferenceHelper.isSaveTrafficEnabled
        // Null means no choice is stored, so the app config default is used. A stored false is
        // kept as false.
        if (enabled == null) {
            enabled = appConfigPreferenceHelper.isStableConnectionSaveTrafficDefault
        }
        return enabled
    }

    /**
     * Stores the user's choice and recomputes the gate.
     */
    @JvmStatic
    fun setEnabled(enabled: Boolean) {
        preferenceHelper.setSaveTrafficEnabled(enabled)
        refresh()
    }

    /**
     * Recomputes the gate from the preference and whether our path is pushed.
     */
    @JvmStatic
    fun refresh() {
        val configEnabled = isEnabled()
        // Captured before the write so that a drop from on to off can be detected.
        val wasActive = active
        // Volatile write, so the autoload and quality hooks on other threads see the new value
        // without locking.
        active = configEnabled &&
            StableConnectionManager.isOurPathPushed()
        // Story preloading held by the gate resumes once the gate drops.
        if (wasActive && !active) StableConnectionManager.resumeStoryPreloadingIfHeld()
    }

    /**
     * Whether the gate blocks autoloading the media of [message]; round video
     * messages are never blocked.
     */
    @JvmStatic
    fun blocksAutoload(message: TLRPC.Message?): Boolean =
        active && !MessageObject.isRoundVideoMessage(message)

    /**
     * With the gate on, returns the quality the policy picks among the
     * available ones; `null` otherwise.
     */
    @JvmStatic
    fun pickAutoQuality(
        resolutions: List<VideoPlayer.Quality>?,
    ): VideoPlayer.Quality? {
        // A null or empty list, or the gate being off, yields null.
        if (!active || resolutions.isNullOrEmpty()) return null
        val variants = resolutions.map { variant -> variant.toVariant() }
        // getOrNull turns an index outside the list into null instead of throwing.
        return resolutions.getOrNull(SaveTrafficQualityPolicy.pickSingle(variants))
    }

    /**
     * With the gate on, caps the adaptive video size to the policy's frame;
     * otherwise clears the video size constraints.
     */
    @JvmStatic
    fun limitAutoQuality(
        builder: TrackSelectionParameters.Builder,
        resolutions: List<VideoPlayer.Quality>?,
    ): TrackSelectionParameters.Builder {
        val frame = when {
            // Only a null list skips the policy. An empty list still reaches maxAdaptiveFrame.
            !active || resolutions == null -> null
            else -> SaveTrafficQualityPolicy.maxAdaptiveFrame(
                resolutions.map { variant -> variant.toVariant() },
            )
        }
        // A null frame clears the constraints, which undoes an earlier cap once the gate drops.
        // The frame gives width first, then height.
        return if (frame != null) builder.setMaxVideoSize(frame.first, frame.second)
        else builder.clearVideoSizeConstraints()
    }

    /** Projects the player's [VideoPlayer.Quality] onto the policy's [SaveTrafficQualityPolicy.Variant]. */
    private fun VideoPlayer.Quality.toVariant(): SaveTrafficQualityPolicy.Variant {
        // A variant counts as cached when any one of its URIs is cached.
        val cached = uris.any { uri -> uri.isCached() }
        return SaveTrafficQualityPolicy.Variant(p(), width, height, cached)
    }
}
