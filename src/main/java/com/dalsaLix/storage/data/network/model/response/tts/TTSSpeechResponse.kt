/*
 * Carries one url string decoded from a speech response payload.
 */
package com.dalsaLix.storage.data.network.model.response.tts

import kotlinx.serialization.Serializable

@Serializable
class TTSSpeechResponse(
    val url: String
)
