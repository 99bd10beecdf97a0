/*
 * Carries one url string decoded from a voice example response.
 */
package com.dalsaLix.storage.data.network.model.response.tts

import kotlinx.serialization.Serializable

@Serializable
class TTSVoiceExampleResponse(
    val url: String
)
