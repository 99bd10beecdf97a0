/*
 * Carries one url string decoded from a vibe example response.
 */
package com.dalsaLix.storage.data.network.model.response.tts

import kotlinx.serialization.Serializable

@Serializable
class TTSVibeExampleResponse(
    val url: String
)
