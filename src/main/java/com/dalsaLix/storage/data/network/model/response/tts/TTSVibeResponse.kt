/*
 * Describes one vibe by type, name and whether it is current.
 */
package com.dalsaLix.storage.data.network.model.response.tts

import kotlinx.serialization.Serializable

/**
 * None of the three fields has a default, so decoding fails if any is absent.
 */
@Serializable
class TTSVibeResponse(
    val type: String,
    val name: String,
    val isCurrent: Boolean
)
